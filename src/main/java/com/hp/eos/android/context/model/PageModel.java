package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.model.ViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serializable page definition plus runtime tab state. Identity rests on the application model and
 * page id, not on the per-instance uuid.
 */
public class PageModel implements Serializable {

  public static final String    KEY              = "PAGE_MODEL";
  private static final long     serialVersionUID = 8562020893784259589L;
  // AppContext
  private AppContext            appContext;
  private String                id;
  /**
   * A fresh value per instance. It appears in toString but not in equals or hashCode, so two
   * instances of the same page are equal yet print differently.
   */
  private String                uuid             = UUID.randomUUID().toString();
  private ApplicationModel      appModel;
  private Map<String, String>   events;
  /**
   * The constructor always replaces this null with a list.
   */
  private List<ScriptModel>     scripts          = null;
  // layout
  private ViewModel             layout;

  private MetroTabPageModel           metroTabPageModel;
  //tab page's tab definition and runtime status
  private boolean               tab;
  /**
   * Defaults to 0 and is never checked against the size of tabs.
   */
  private int                   selectedTab;                  //index of selected tab
  /**
   * The constructor replaces this list with one of initial capacity 4.
   */
  private List<TabPageItemModel> tabs            = new ArrayList<TabPageItemModel>();

  public PageModel(String id) {
    this.id = id;
    this.events = new HashMap<String, String>(2);
    this.scripts = new ArrayList<ScriptModel>(2);
    this.tabs = new ArrayList<TabPageItemModel>(4);
  }

  public AppContext getAppContext() {
    return appContext;
  }

  public void setAppContext(AppContext appContext) {
    this.appContext = appContext;
  }

  /**
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * @param id
   *          the id to set
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @return the application id, page id and uuid, separated by colons
   */
  @Override
  public String toString() {
    // Throws NullPointerException if appModel has not been set.
    return appModel.getId() + ":" + id + ":" + uuid;
  }

  /**
   * @return the appModel
   */
  public ApplicationModel getAppModel() {
    return appModel;
  }

  /**
   * @param appModel
   *          the appModel to set
   */
  public void setAppModel(ApplicationModel appModel) {
    this.appModel = appModel;
  }

  /**
   * Uses the same two fields as equals. Both have setters, so changing appModel or id while the
   * page sits in a hash set or map breaks lookup.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((appModel == null) ? 0 : appModel.hashCode());
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PageModel other = (PageModel) obj;
    if (appModel == null) {
      if (other.appModel != null)
        return false;
    } else if (!appModel.equals(other.appModel))
      return false;
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    return true;
  }

  /**
   * @return the events
   */
  public Map<String, String> getEvents() {
    return events;
  }

  /**
   * @param events
   *          the events to set
   */
  public void setEvents(Map<String, String> events) {
    this.events = events;
  }

  /**
   * @return the scripts
   */
  public List<ScriptModel> getScripts() {
    return scripts;
  }

  /**
   * @param scripts
   *          the scripts to set
   */
  public void setScripts(List<ScriptModel> scripts) {
    this.scripts = scripts;
  }


  /**
   * @return the tab
   */
  public boolean isTab() {
    return tab;
  }


  /**
   * @param tab
   *          the tab to set
   */
  public void setTab(boolean tab) {
    this.tab = tab;
  }


  /**
   * @return the selectedTab
   */
  public int getSelectedTab() {
    return selectedTab;
  }


  /**
   * @param selectedTab
   *          the selectedTab to set
   */
  public void setSelectedTab(int selectedTab) {
    this.selectedTab = selectedTab;
  }


  /**
   * @return the tabs
   */
  public List<TabPageItemModel> getTabs() {
    return tabs;
  }


  /**
   * @param tabs
   *          the tabs to set
   */
  public void setTabs(List<TabPageItemModel> tabs) {
    this.tabs = tabs;
  }

  /**
   * @param layout
   *          the layout to set
   */
  public void setLayout(ViewModel layout) {
    this.layout = layout;
  }

  /**
   * @return the layout
   */
  public ViewModel getLayout() {
    return layout;
  }


  /**
   * @return the metroTabPageModel
   */
  public MetroTabPageModel getMetroTabPageModel() {
    return metroTabPageModel;
  }


  /**
   * @param metroTabPageModel
   *          the metroTabPageModel to set
   */
  public void setMetroTabPageModel(MetroTabPageModel metroTabPageModel) {
    this.metroTabPageModel = metroTabPageModel;
  }

}
