/*
 * Keeps the loaded app sandboxes keyed by app ID and answers version, change and category queries
 * against them. Each ID holds one sandbox: registering a second one replaces the first.
 */
package com.hp.eos.android.sandbox.app;

import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.AppSandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 应用注册中心
 *
 */
public class MobilityAppRegistry implements ManifestVersionMapping {

    private Map<String, AppSandbox> sandboxes;

    public MobilityAppRegistry() {
        sandboxes = new HashMap<String, AppSandbox>();
    }

    /**
     * True when no sandbox is registered for the ID or when the stored and new manifest versions
     * differ; two null versions count as equal.
     */
    public boolean isAppChanged(Manifest manifest) {
        boolean changed = true;
        String appId = manifest.getAppId();
        AppSandbox sandbox = this.sandboxes.get(appId);
        if (sandbox != null) {
            Manifest existed = sandbox.getManifest();
            if (StringUtils.equals(existed.getVersion(), manifest.getVersion())) {
                changed = false;
            }
        }
        return changed;
    }

    public AppSandbox getAppSandbox(String appId) {
        return sandboxes.get(appId);
    }

    public String getVersion(String appId) {
        AppSandbox sandbox = sandboxes.get(appId);
        return sandbox == null ? null : sandbox.getAppVersion();
    }

    public AppSandbox register(AppSandbox sandbox) {
        // Returns the sandbox previously held under the same ID, or null.
        return this.sandboxes.put(sandbox.getAppId(), sandbox);
    }

    public void unregister(AppSandbox sandbox) {
        this.unregister(sandbox.getAppId());
    }

    public void unregister(String appId) {
        this.sandboxes.remove(appId);
    }

    public Iterable<AppSandbox> getAppSandboxes() {
        return this.sandboxes.values();
    }

    /**
     * Matches the comma-separated names without regard to case and without trimming. "news,Mail"
     * matches category "mail", but "news, mail" does not, because the second item is " mail". The
     * break adds each sandbox at most once.
     */
    public Iterable<AppSandbox> getAppSandboxes(String categories) {
        List<AppSandbox> list = new ArrayList<AppSandbox>(sandboxes.size());
        String[] categoryNames = categories.split(",");
        for (AppSandbox sandbox : this.sandboxes.values()) {
            for (String categoryName : categoryNames) {
                if (sandbox.getManifest().getCategory().equalsIgnoreCase(categoryName)) {
                    list.add(sandbox);
                    break;
                }
            }

        }
        return list;
    }
}
