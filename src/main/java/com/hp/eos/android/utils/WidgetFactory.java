/*
 * Turns parsed page definitions into UI models and widgets through two static lookup tables filled
 * when the class loads: one maps a name to a model class, the other maps a model class to a widget
 * class. createModel picks the model class by its qName and fills it from the data. createWidget
 * picks the widget class by the model's exact runtime class and calls a matching public
 * constructor by reflection; the page-sandbox overload also stores the widget under its item id in
 * the page's Lua environment table. fillPageModel reads a page file through the app sandbox,
 * builds its scripts and layout, and for tab pages recurses into each tab's own page. Lookup and
 * construction failures are logged and give null, while null required arguments throw.
 */
package com.hp.eos.android.utils;

import android.util.Log;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.MetroTabPageModel;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.model.HBoxModel;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.model.LabelModel;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.SectionListModel;
import com.hp.eos.android.model.SwitchModel;
import com.hp.eos.android.model.TabWebViewModel;
import com.hp.eos.android.model.TextAreaModel;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.BusyWidget;
import com.hp.eos.android.widget.ButtonWidget;
import com.hp.eos.android.widget.HBoxWidget;
import com.hp.eos.android.widget.ImageWidget;
import com.hp.eos.android.widget.LabelWidget;
import com.hp.eos.android.widget.ScrollViewWidget;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.SwitchWidget;
import com.hp.eos.android.widget.TabWebViewWidget;
import com.hp.eos.android.widget.TextAreaWidget;
import com.hp.eos.android.widget.TextFieldWidget;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.eos.android.widget.VBoxWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.android.widget.WebViewWidget;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;

public final class WidgetFactory {

    private static final String TAG = WidgetFactory.class.getName();

    /**
     * Maps each registered qName, as found in a layout item's qName field, to the model class that
     * createModel instantiates.
     */
    private static final Map<String, Class<? extends UIModel>> modelMapping;
    /**
     * Keyed by exact model class, so two names registered with the same model class share
     * whichever widget class was registered last.
     */
    private static final Map<Class<? extends UIModel>, Class<? extends AbstractUIWidget<?>>> widgetMapping;

    static {
        // Both tables must exist before any register call, since register writes to them; a later
        // register with one of these names replaces the built-in mapping.
        modelMapping = new HashMap<String, Class<? extends UIModel>>();
        widgetMapping = new HashMap<Class<? extends UIModel>, Class<? extends AbstractUIWidget<?>>>();
        register("view", ViewModel.class, (Class) ViewWidget.class);
        register("image", ImageModel.class, ImageWidget.class);
        register("button", ButtonModel.class, ButtonWidget.class);
        register("switch", SwitchModel.class, SwitchWidget.class);
        register("vbox", VBoxModel.class, VBoxWidget.class);
        register("hbox", HBoxModel.class, HBoxWidget.class);
        register("textfield", TextFieldModel.class, TextFieldWidget.class);
        register("label", LabelModel.class, LabelWidget.class);
        register("textarea", TextAreaModel.class, TextAreaWidget.class);
        register("webview", WebViewModel.class, WebViewWidget.class);
        register("toolbar", ToolBarModel.class, ToolBarWidget.class);
        register("scrollview", ScrollViewModel.class, ScrollViewWidget.class);
        register("list", SectionListModel.class, SectionListWidget.class);
        register("busy", BusyModel.class, BusyWidget.class);
        register("tabwebview", TabWebViewModel.class, TabWebViewWidget.class);
    }

    /**
     * Adds or replaces a mapping: an empty or null qName throws, a null model class falls back to
     * UIModel, and a null widget class throws before either table is touched, so a rejected call
     * leaves both maps unchanged.
     */
    public static void register(String qName, Class<? extends UIModel> modelClass, Class<? extends AbstractUIWidget<?>> widgetClass) {

        if (StringUtils.isEmpty(qName)) {
            throw new IllegalArgumentException("qName must not be empty.");
        }

        if (modelClass == null) {
            modelClass = UIModel.class;
        }

        if (widgetClass == null) {
            throw new NullArgumentException("widgetClass");
        }

        modelMapping.put(qName, modelClass);
        widgetMapping.put(modelClass, widgetClass);
    }

    /**
     * Takes the model's kind from the data's own qName field; the private overload below does the
     * work and the failure handling.
     */
    public static <T extends UIModel> T createModel(ModelData data) {
        return createModel(null, data);
    }

    /**
     * An explicit qName overrides the data's qName field, which fillPageModel uses to force the v1
     * layout root to be a view. Null data, or no qName in either place, throws; an unregistered
     * name, or any failure in the public no-argument constructor or in mergeFromModelData, is
     * logged and yields null.
     */
    @SuppressWarnings("unchecked")
    private static <T extends UIModel> T createModel(String qName, ModelData data) {

        if (data == null) {
            throw new NullArgumentException("data");
        }

        if (qName == null) {
            qName = data.getString("qName");
            if (qName == null) {
                throw new NullArgumentException("qName");
            }
        }

        T model = null;
        Class<T> modelClass = (Class<T>) modelMapping.get(qName);
        if (modelClass == null) {
            Log.w(TAG, String.format("Unable to find widget model: %s.", qName));
        } else {
            try {
                Constructor<T> constructor = modelClass.getConstructor();
                model = constructor.newInstance();
                model.mergeFromModelData(data);
            } catch (Exception e) {
                Log.w(TAG, String.format("Unable to create widget model: %s.", qName), e);
                // Reset so that a model which was constructed but failed to merge is not returned
                // half filled.
                model = null;
            }
        }

        return model;
    }

    /**
     * Looks up the widget class by the model's exact runtime class, so a subclass of a registered
     * model finds nothing and yields null. A constructor taking the concrete model class is
     * preferred, with one taking UIModel as fallback; the model and sandbox are passed in that
     * order.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractUIWidget<?>> T createWidget(UIModel model, PageSandbox sandbox) {

        if (model == null) {
            throw new NullArgumentException("model");
        }
        if (sandbox == null) {
            throw new NullArgumentException("sandbox");
        }

        T widget = null;
        Class<? extends UIModel> modelClass = model.getClass();
        Class<T> widgetClass = (Class<T>) widgetMapping.get(modelClass);
        if (widgetClass == null) {
            Log.w(TAG, String.format("Unable to find widget: %s.", modelClass));
        } else {
            try {
                Constructor<T> constructor;
                try {
                    constructor = widgetClass.getConstructor(modelClass, PageSandbox.class);
                } catch (NoSuchMethodException e) {
                    constructor = widgetClass.getConstructor(UIModel.class, PageSandbox.class);
                }
                widget = constructor.newInstance(model, sandbox);

                // need to record the widget interacte with Lua
                String widgetId = model.getItemId();
                // The widget is stored for Lua only when the model has a non-empty item id and the
                // page sandbox's envRef is other than -2.
                if (StringUtils.isNotEmpty(widgetId) && widget.getPageSandbox().envRef != -2) {
                    LuaState L = widget.getPageSandbox().getAppSandbox().getLua();
                    // The Lua state stays locked for the whole read-then-write of the environment
                    // table, and the saved top lets the finally block restore the stack on every
                    // path.
                    L.lock();
                    int top = L.getTop();
                    try {
                        // Pushes the page's environment table from the registry; with a starting
                        // top of t, the table sits at t+1 and the value looked up by id at t+2.
                        L.rawGetI(LuaState.REGISTRYINDEX, widget.getPageSandbox().envRef);
                        // check widget's id has been existed
                        L.getField(-1, widgetId);
                        Object o = null;
                        if (L.isJavaObject(-1)) {
                            o = L.toJavaObject(-1);
                        }
                        // Pops only the looked-up value, leaving the environment table at index
                        // -1.
                        L.pop(1);

                        // release the reference held by a previous widget with the same id
                        if (o instanceof AbstractUIWidget<?>) {
                            AbstractUIWidget<?> oldWidget = (AbstractUIWidget<?>) o;
                            // Setting the old widget's ref to -2 afterwards keeps a later
                            // replacement of the same widget from unreferencing it a second time.
                            if (oldWidget.getRef() != -2) {
                                L.LunRef(LuaState.REGISTRYINDEX, oldWidget.getRef());
                                oldWidget.setRef(-2);
                            }
                        }

                        L.pushObject(widgetId);
                        L.pushObject(widget);
                        // With the id at -2, the widget at -1 and the table at -3, this sets
                        // env[id] = widget and pops key and value, so an id always points at its
                        // newest widget; the next pop removes the table.
                        L.setTable(-3);
                        L.pop(1);
                    } finally {
                        // a failure on the way leaves the stack as it was, and the state unlocked
                        L.setTop(top);
                        L.unlock();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, String.format("Unable to create widget: %s.", widgetClass), e);
                // Any failure, including one in the Lua step after construction succeeded,
                // discards the widget and returns null.
                widget = null;
            }
        }

        return widget;
    }

    /**
     * Prefers a constructor taking the concrete model class, an EOSLayout and the sandbox, and
     * passes view to it; without one it falls back to the same two-argument constructors as the
     * other overload, and view goes unused. This overload does not store the widget in the page's
     * Lua environment.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractUIWidget<?>> T createWidget(UIModel model, EOSLayout view, PageSandbox sandbox) {

        if (model == null) {
            throw new NullArgumentException("model");
        }
        if (sandbox == null) {
            throw new NullArgumentException("sandbox");
        }

        T widget = null;
        Class<? extends UIModel> modelClass = model.getClass();
        Class<T> widgetClass = (Class<T>) widgetMapping.get(modelClass);
        if (widgetClass == null) {
            Log.w(TAG, String.format("Unable to find widget: %s.", modelClass));
        } else {
            try {
                Constructor<T> constructor;
                try {
                    constructor = widgetClass.getConstructor(modelClass, EOSLayout.class, PageSandbox.class);
                    widget = constructor.newInstance(model, view, sandbox);
                } catch (NoSuchMethodException e) {

                    try {
                        constructor = widgetClass.getConstructor(modelClass, PageSandbox.class);
                    } catch (NoSuchMethodException e1) {
                        constructor = widgetClass.getConstructor(UIModel.class, PageSandbox.class);
                    }

                    widget = constructor.newInstance(model, sandbox);
                }

            } catch (Exception e) {
                Log.w(TAG, String.format("Unable to create widget: %s.", widgetClass), e);
                e.printStackTrace();
                widget = null;
            }
        }

        return widget;
    }

    public static <T extends AbstractUIWidget<?>> T createWidget(ModelData data, PageSandbox sandbox) {
        return createWidget(null, data, sandbox);
    }

    /**
     * Builds the model first; an unregistered or failed model returns null without any widget
     * lookup, while null data or a missing qName still throw from createModel.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractUIWidget<?>> T createWidget(String qName, ModelData data, PageSandbox sandbox) {
        T widget = null;
        UIModel model = createModel(qName, data);
        if (model != null) {
            widget = createWidget(model, sandbox);
        }

        return widget;
    }

    /**
     * The sandbox is created and added to the app sandbox before the page, since Page is
     * constructed with it; setPage then links the sandbox back to its page.
     */
    public static PagePanel createPage(PageModel pageModel, AppSandbox appSandbox) {

        PageSandbox sandbox = new PageSandbox(appSandbox, pageModel);
        // Add page sandbox.
        appSandbox.addPageSandbox(sandbox);

        PagePanel page = new Page(pageModel, sandbox);
        sandbox.setPage(page);

        return page;
    }

    /**
     * Fills pageModel in place from its definition file; each missing input (model, app, index
     * page, file or parseable data) is logged and ends the call early. Tab pages recurse through
     * fillMetroTabPageModel or fillTabPageModel into each tab's page.
     */
    public static void fillPageModel(PageModel pageModel) {
        if (null == pageModel || null == pageModel.getAppModel()) {
            Log.e(TAG, "pageModel or appModel is null");
            return;
        }

        AppSandbox appSandbox = GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId());
        // A page without an id is taken to be the app's index page from its manifest; if the
        // manifest names none either, nothing is filled.
        if (StringUtils.isEmpty(pageModel.getId())) {
            pageModel.setId(appSandbox.getManifest().getIndex());
            if (StringUtils.isEmpty(pageModel.getId())) {
                Log.e(TAG,
                        String.format("Unable to find the index page for %s %s.", pageModel.getAppModel().getId(),
                                appSandbox.getAppVersion()));
                return;
            }
        }

        File pageFile = appSandbox.getPageDefinition(pageModel.getId());

        byte[] fileData = FileCache.readFile(pageFile);

        // if page not exists
        if (null == fileData) {
            Log.e(TAG, "page not found: " + pageModel.getId());
            return;
        }

        ModelData data = ModelDataFactory.parse(fileData);
        if (null == data) {
            Log.e(TAG, "Unable to parse the model file.");
            return;
        }

        // Scripts are appended, so filling the same PageModel twice lists each script twice.
        for (ModelData script : data.each("scripts")) {
            pageModel.getScripts().add(new ScriptModel(script.getString("src")));
        }
        // Any schema other than v1, compared ignoring case and including a missing schema, treats
        // layout as a list of items that each name their own qName; items that cannot be built are
        // skipped, and the rest go under a new root view with hidden overflow.
        if (!StringUtils.equalsIgnoreCase(data.getString("schema"), "v1")) {
            ViewModel layoutModel = new ViewModel();
            layoutModel.overflow = ViewModel.OverflowType.OverflowTypeHidden;
            for (ModelData viewItem : data.each("layout")) {
                UIModel model = createModel(viewItem);
                if (model != null) {
                    layoutModel.addSubItem(model);
                }
            }
            pageModel.setLayout(layoutModel);
        } else {
            ModelData layout = data.getChild("layout");
            if (layout != null) {
                // In v1 the layout is one object always built as a view, whatever qName it
                // carries; if that fails, no layout is set.
                ViewModel layoutModel = createModel("view", layout);
                if (layoutModel != null) {
                    // default overflow to hidden when the layout does not specify it
                    if (!layout.has("overflow")) {
                        layoutModel.overflow = ViewModel.OverflowType.OverflowTypeHidden;
                    }
                    pageModel.setLayout(layoutModel);
                }
            }
        }

        // The metrotab section is checked first, so a page that has both metrotab and tabcontrol
        // is filled only as a metro tab page.
        ModelData metrotab = data.getChild("metrotab");
        if (metrotab != null) {
            fillMetroTabPageModel(pageModel, metrotab);
            return;
        }

        ModelData tab = data.getChild("tabcontrol");
        if (tab != null) {
            fillTabPageModel(pageModel, tab);
            return;
        }
    }

    /**
     * Marks the page as tabbed and builds the metro tab model: a container view, a header view,
     * optional control styling and one tab item per subitem, attached to the page only after every
     * subitem is done.
     */
    protected static void fillMetroTabPageModel(PageModel pageModel, ModelData metroTab) {
        MetroTabPageModel metrotabPageModel = new MetroTabPageModel();
        pageModel.setTab(true);
        // Unlike fillTabPageModel, the selected tab is read here without a default.
        pageModel.setSelectedTab(metroTab.getInteger("selected"));

        // Only these four background keys are copied into a new view definition, so no other
        // metrotab key reaches the container.
        ModelData containerModelData = ModelDataFactory.createBuilder("view").copy(metroTab, "backgroundAlpha")
                .copy(metroTab, "backgroundColor").copy(metroTab, "backgroundImage").copy(metroTab, "backgroundScale")
                .done();

        ViewModel containerModel = new ViewModel();
        containerModel.mergeFromModelData(containerModelData);
        metrotabPageModel.setContainerModel(containerModel);

        ViewModel header = new ViewModel();
        header.mergeFromModelData(metroTab.getChild("header"));
        metrotabPageModel.setHeader(header);

        // Without a controls section the controls keep their defaults.
        ModelData controlsData = metroTab.getChild("controls");
        if (controlsData != null) {
            metrotabPageModel.getControls().setHeight(controlsData.getInteger("height"));
            metrotabPageModel.getControls().setMarginLeft(controlsData.getInteger("marginLeft"));
            metrotabPageModel.getControls().setActiveFontColor(controlsData.getString("activeFontColor"));
            metrotabPageModel.getControls().setActiveFontSize(controlsData.getFloat("activeFontSize"));
            metrotabPageModel.getControls().setInactiveFontColor(controlsData.getString("inactiveFontColor"));
            metrotabPageModel.getControls().setInactiveFontSize(controlsData.getFloat("inactiveFontSize"));
        }
        // Each subitem gets its own ApplicationModel whose page stack starts with the tab's page;
        // a missing appId inherits the parent page's app id, so a tab can show another page of the
        // same app.
        for (ModelData item : metroTab.each("subitems")) {
            TabPageItemModel tm = new TabPageItemModel();
            tm.setLabel(item.getString("label"));
            tm.setName(item.getString("name"));

            ApplicationModel appModel = new ApplicationModel(item.getString("appId"));
            PageModel index = new PageModel(item.getString("page"));
            appModel.getPageModels().push(index);
            index.setAppModel(appModel);
            // if appModel not have application id, we need to generate it
            if (appModel.getId() == null) {
                // we get application id from its parent application
                appModel.setId(pageModel.getAppModel().getId());
            }
            tm.getAppModels().add(appModel);
            pageModel.getTabs().add(tm);

            // fill page model
            if (index.getId() != null) {
                // Tabs without a page are added but not filled; a filled tab page can hold tabs of
                // its own, so the recursion goes as deep as the definitions nest.
                fillPageModel(index);
            }
        } // end for

        // set metro tab page model
        pageModel.setMetroTabPageModel(metrotabPageModel);
    }

    /**
     * Builds tabs the same way as the metro variant but adds image, onclick and badge, defaults
     * the selected tab to 0 when absent, and sets no container, header or controls.
     */
    protected static void fillTabPageModel(PageModel pageModel, ModelData tab) {
        pageModel.setTab(true);
        pageModel.setSelectedTab(tab.getInteger("selected", 0));

        for (ModelData tabItem : tab.each("subitems")) {
            TabPageItemModel tm = new TabPageItemModel();
            tm.setLabel(tabItem.getString("label"));
            tm.setImage(tabItem.getString("image"));
            tm.setOnclick(tabItem.getString("onclick"));
            tm.setName(tabItem.getString("name"));
            tm.setBadge(tabItem.getString("badge"));

            ApplicationModel appModel = new ApplicationModel(tabItem.getString("appId"));
            PageModel index = new PageModel(tabItem.getString("page"));
            appModel.getPageModels().push(index);
            index.setAppModel(appModel);
            // if appModel not have application id, we need to generate it
            if (appModel.getId() == null) {
                // we get application id from its parent application
                appModel.setId(pageModel.getAppModel().getId());
            }
            tm.getAppModels().add(appModel);
            pageModel.getTabs().add(tm);

            // fill page model
            if (index.getId() != null) {
                fillPageModel(index);
            }
        }
    }

}
