/*
 * Holds the attributes of a web view. UIModel's reflective merge sets each public field from page
 * data by its name, and the getters and setters read and write the same fields directly. The
 * boolean flags start false, and src and srcPackage start null, until data sets them.
 */
package com.hp.eos.android.model;

/**
 * A web view: a URL (src), or the index.html of a package in the app's data folder.
 */
public class WebViewModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public boolean opaque;
	public boolean enablePlugin;
	public boolean zoomable;
	public boolean disableFormData;
	public boolean busyhidden;
	/**
	 * fillSelfMap writes these fields into the map Lua reads: the booleans always, the two paths
	 * only once they are set.
	 */
	public String src;
	public String srcPackage;

	public boolean isOpaque() {
		return opaque;
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	public boolean isEnablePlugin() {
		return enablePlugin;
	}

	public void setEnablePlugin(boolean enablePlugin) {
		this.enablePlugin = enablePlugin;
	}

	public boolean isZoomable() {
		return zoomable;
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
	}

	public boolean isDisableFormData() {
		return disableFormData;
	}

	public void setDisableFormData(boolean disableFormData) {
		this.disableFormData = disableFormData;
	}

	public boolean isBusyhidden() {
		return busyhidden;
	}

	public void setBusyhidden(boolean busyhidden) {
		this.busyhidden = busyhidden;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSrcPackage() {
		return srcPackage;
	}

	public void setSrcPackage(String srcPackage) {
		this.srcPackage = srcPackage;
	}
}
