/*
 * Keeps the account's navigation tree and an id-to-node map (refs) built from the server's getHome
 * table, and answers lookups over it by id, by name or by a colon-separated ancestor path.
 * populate fetches the table, fills the shared nav tree, optionally refreshes the formula tool
 * trees, then schedules a lazy task that attaches backtest summary HTML to each pickFilter node.
 * Page creation and navigation go through the current page's breadcrumbs. Group edits (copy, move,
 * rename, delete) are sent to the server under the lazy "save" task and each success re-runs
 * populate so refs and the tree match the server.
 */
package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.prop.OpType;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.ServiceUtil;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.pick.HoldingView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.ImportOp;
import eye.vodel.term.MinionOp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * keeps track of what nav operations are on the server and allows quick lookups. 
 * 
 * The goal here is to have a centralized repository of everything that matters when doing
 * navigation.
 */
public class NavService extends EyeService {

  /**
   * Query parameter name that requestHome sends to getHome whenever filterLevel is non-null.
   */
  public static final String STRATEGY_FILTER_LEVEL_KEY = "filterLevel";
  /**
   * Global switch: when true, addBacktestData(EyeTable) returns at once and no summaries are
   * fetched.
   */
  public static boolean IGNORE_BACKTEST_DATA = false;
  /**
   * Name shared by the backtest lazy task, its lock and the cancel in update.
   */
  private static final String BACKTEST_DATA_TASK = "backtestData!";
  
  /**
   * this is the leftside 'nav' panel.
   */
  public NavTreeVodel navTree;

  /**
   * Set when ensureRef misses an id; maybeUpdate repopulates only while this is true and the
   * service is ready, and populate clears it.
   */
  public boolean needsUpdate;
  /**
   * When true at the end of a populate, the tool and filter-control trees re-read their formulas
   * and the flag is cleared.
   */
  public boolean toolsNeedsUpdate;
  
  /**
   * Record id to node. Being a LinkedHashMap, iteration follows insertion order, so every "first
   * match" lookup below returns the earliest inserted node.
   */
  public LinkedHashMap<Long, LoadNode> refs;
  

  /**
   * Optional filter level passed through to getHome; null means no parameter is sent.
   */
  public String filterLevel;

  /**
   * Registers a lock for the backtest task on top of the superclass's locks.
   */
  @Override
  protected void addLocks() {
    super.addLocks();
    new MyLock(BACKTEST_DATA_TASK);
  }
  
  /**
   * Macro refs keyed by name for prefix suggestions; populate nulls it and ensureFormulaMap
   * rebuilds it.
   */
  NamedMap<EyeRef> formulaMap;

  /** meant as last ditch effort to get things back together. 
   * 
   */
  public static void emergencyReset() {
    // Clears the environment and runs a fresh HoldingPage.
    Env.clear();
    new HoldingPage().run();
  }

  public static NavService get() {
    // Returns the registered instance; requireService is used, so callers do not handle a missing
    // service here.
    return ServiceUtil.requireService(NavService.class);
  }
  
  /**
   * fullPath arrives leaf-first. For each segment the walk climbs from where the previous segment
   * matched (it is not reset), so segments must appear in ancestor order. Example: reversed
   * "segment:sector:basic materials" is [basic materials, sector, segment]: the node matches
   * itself, then the walk climbs to "sector", then on to "segment". Reaching a parent that is not
   * a ControlNode returns false. A node that matched one segment can also match the next one,
   * since the walk starts from it.
   */
  private static boolean isPath(LoadNode node, String [] fullPath){
    ControlNode parent = node;
    for (String path: fullPath){
      boolean found = false;
      while (parent != null) {
        if (path.equalsIgnoreCase(parent.getName())){
          found = true;
          break;
        } else {
          if (parent.getParent() instanceof ControlNode){
            parent = (ControlNode) parent.getParent();
          } else {
            return false;
          }
        }
      } 
      if (!found){
        return false;
      }
    }
    return true;
  }
  {
    // Runs for every instance before the constructor body: marks the service global and sets the
    // base class's lazy-init flag.
    setGlobalService(true);
    useLazyInit = true;
  }

  /**
   * Schedules, under the backtest task, a pass over the home table that fetches summaries for
   * pickFilter rows only. The pass stops early if the task is cancelled, this service or the fetch
   * service closes, or a sleep is interrupted.
   */
  public void addBacktestData(final EyeTable listings) {
    if (IGNORE_BACKTEST_DATA){
      return;
    }
    runLazy(BACKTEST_DATA_TASK, new Runnable(){

      @Override
      public void run() {
        ServiceTask task = getTask(BACKTEST_DATA_TASK);
        // so we don't flood the system, we wait a little bit before
        // we kick this off.
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e1) {
          // An interrupt during the initial delay ends the task quietly.
          return;        
        }
        if (task.isCancelling()) {
          Log.info("Exiting backtest data as it's canceling");
          return;
        }
        if (isClosed()){
          Log.info("NavService closed so exiting adding backtest data");
          return;
        }
        
        // isClosed is checked again after ready, because the service may have closed while ready
        // ran.
        ready();
        
        if (isClosed()){
          return;
        }
        // Polls every 100 ms until a ServiceEnv exists, exiting if the service closes or the sleep
        // is interrupted.
        ServiceEnv user = ServiceEnv.get();
        while (user == null){
          if (isClosed()){
            return;
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            return;
          }
          user = ServiceEnv.get();
        }
        FetchService fetch = FetchService.get();
        if (isClosed()){
          Log.info("NavService closed so exiting adding backtest data");
          return;
        }
        // Base for the per-record URLs built in the id overload, e.g. address +
        // "backtest/42/summary.html".
        String backtestUrl = HttpConnectionService.get().getAddress() + "backtest";
        assert ServiceEnv.get() != null;
        for (int i =0; i<listings.getRowCount(); i++){
          try {
            // Column 4 holds the type name and column 3 the record id. An unknown name or a
            // non-Long id throws, and the catch below logs that row and moves on.
            EyeType type = EyeType.valueOf((String) listings.getValueAt(i, 4));
            if (type != EyeType.pickFilter){
              continue;
            }
            if (isClosed()){
              Log.info("NavService closed so exiting adding backtest data");
              return;
            }
            if (fetch.isClosed()){
              Log.warning("Fetch service was closed for some reason, so not adding anymore backtest data");
              return;
            }
            if (task.isCancelling()) {
              Log.info("Exiting backtest data as it's canceling during provisioning");
              return;
            }
            addBacktestData((long) listings.getValueAt(i, 3), backtestUrl, fetch);
            if (isClosed()){
              return;
            }
          } catch (Throwable e){
            // Failures are handled per row: after a close the task exits, otherwise the row is
            // logged and the loop continues.
            if (isClosed()){
              Log.info("exiting backtest data provisioning as nav service is closed");
              return;
            }
            Log.severe("while processing " + listings.toPrettyStringRow(i, true), e);
          }
        }
        Log.info("Finished adding backtest Data");
      }
      
    });
  }

  /** add summary data.
   * 
   */
  public void addBacktestData(long id, String backtestUrl, FetchService fetch){
    // Ids of zero or below are skipped. Otherwise waits in 100 ms steps for both a ServiceEnv and
    // an open fetch service, then stores the fetched summary on the node. Example: backtestUrl
    // ".../backtest" and id 42 fetch ".../backtest/42/summary.html", and every REPORT_URL in it
    // becomes ".../backtest".
    if (id <= 0){
      return;
    }
    try {      
      while(ServiceEnv.get() == null || fetch.isClosed()){
        if (isClosed()){
          return;
        }
        Thread.sleep(100);
      }
      if (isClosed()){
        return;
      }
      
      LoadNode node = refs.get(id);
      // Ids missing from refs are logged and skipped rather than creating a node.
      if (node == null){
        Log.warning("missing ref for " + id + " so not adding data");
        return;
      }
      String address = backtestUrl + "/" + id + "/summary.html";
      String result = fetch.get(address);
      result = result.replaceAll("REPORT_URL", backtestUrl);
      node.metaData = result;
    } catch (FileUtil.NotFoundException e1) {
      // thats ok, too
    } catch (Throwable t) {
      // Interrupted requests and HTTP 502 polling errors are logged at info and dropped; every
      // other failure goes to fatalInAssert.
      if (ExceptionUtil.isCauseOf(t, InterruptedIOException.class)){
        Log.info("Request for " + backtestUrl + " was interupted");
        return;
      } else if (t.getMessage() != null && t.getMessage().contains("Failed with HTTP error code : 502 using")){
        Log.info("Backtest Summary Polling error:" + t.getMessage());
        return;
      }
      Log.fatalInAssert(t);
    }
  }

  /** add macros whose names start with the given text to the suggestions
   * 
   */
  public void addFormulaSuggestions(List suggest, String _text) {
    // Removes every "import " and "$" and trims, so "import $Mom " becomes "Mom". Empty text adds
    // nothing. The map is rebuilt on every call, and fillPrefixKeys is given a limit of 10.
    ready();
    String text = _text.replace("import ", "").replace("$", "").trim();
    if (text.equals("")){
      return;
    }
    ensureFormulaMap();
    formulaMap.fillPrefixKeys(text, suggest, 10);
  }

  public void associateOpsWithExamples() {
    // Only visible user operators are examined; one with no matching node keeps whatever example
    // it already had.
    List<Operator> ops = OpService.get().getOpList();
    for (Operator op: ops){
      if (op.isUserOp() && !op.isHidden()){
        LoadNode node = getLoadNodeForOperator(op);
        if (node != null){
          op.example = node.createRef();
        }
      }
    }
  }
  
  public HasAccountPage createPage(EyeType type) {
    // Only the seven listed types get a page; any other type throws IllegalStateException.
    switch (type) {
    case pickFilter:
      return new PickFilterPage();
    case stockPick:
      return new StockPickPage();
    case tradingModel:
      return new TradingModelPage();
    case watchlist:
      return new WatchlistPage();
    case macro:
      return new FormulaPage();
    case course:
      return new CoursePage();
    case homework:
      return new HomeworkFilterPage();

    default:
      throw new IllegalStateException("Cannot interpret " + type);
    }
  }

  public void debugCheckPaths() {
    // Each call prints only when the result disagrees with the expected flag.
    // "sector:segment:basic materials" is expected to miss because isPath needs segments in
    // ancestor order.
    debugCheck("operator 101:average since", EyeType.pickFilter, true);

    debugCheck("segment:basic materials", EyeType.pickFilter, true);
    debugCheck("sector:basic materials", EyeType.pickFilter, true);
    debugCheck("segment:sector:basic materials", EyeType.pickFilter, true);
    debugCheck("sector:segment:basic materials", EyeType.pickFilter, false);
    debugCheck("operator 101:when since", EyeType.tradingModel, true);
    System.out.println("Done with debug path");
  }

  public void deleteGroup(final ArrayList<EyeRef> nodes) {
    // Runs under the "save" task: posts the typed refs to deleteGroup, then repopulates. Any
    // failure is reported, and populate is skipped.
    runLazy("save", new Runnable() {
      @Override
      public void run() {
        try {
          ConnectionService connection = ConnectionService.get();

          EyeRecord r = createRefs(nodes);
          connection.put("/AccountControl/deleteGroup", r.toYaml(), null);
          populate();
        } catch (Throwable e) {
          Env.get();
          ServiceEnv.report(e);
        }
      }
    });
  }

  public void deleteNode(final LoadNode load) {

    // The Runnable passed to deleteItem does the local cleanup: it drops the id from refs, prunes
    // the tree node and refreshes the home tree. When the current page is a HoldingPage with a
    // HoldingView root, removing a watchlist also updates that view.
    HasAccountDataService data = (HasAccountDataService) Env.getDataService();
    NavService.get().ready();
    data.deleteItem(load.getType(), load.id, "Removed " + load.toHandle(), new Runnable() {
      @Override
      public void run() {
        NavService.get().ready();

        LoadNode removed = refs.remove(load.id);
        // The deleted id is expected to be present in refs.
        assert removed != null;
        removeNode(load);
        ensureHome().refresh(VodelRefreshEvent.DATA);
        if (Env.getPage() instanceof HoldingPage && load.getType().equals(EyeType.watchlist)) {
          if (S.root instanceof HoldingView){
            HoldingView view = (HoldingView) S.root;
            view.updatePage(true);
          }
        }
      }

      // If the node is its parent's only child, the parent is removed instead, recursively.
      // Deleting the single leaf of a folder therefore removes the folder too, and the climb stops
      // at the first ancestor with other children or with no parent.
      protected void removeNode(final ControlNode load) {
        ControlNode parent = (ControlNode) load.getParent();
        if (parent != null && parent.getChildCount() == 1) {
          removeNode(parent);
        } else {
          load.removeFromParent();
        }
      }
    });
  }

  /**
   * populate the home data right away, cancelling any pending lazy update.
   */
  public void eagerUpdate() {
    // Cancels the pending lazy "update!" task and then runs populate on the calling thread. The
    // wait check and the event-thread warning are suppressed around that call.
    cancel("update!");
    ServiceUtil.suppressNextWaitCheck();
    HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
    get().populate();
    HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = false;

  }

  public NamedMap<EyeRef> ensureFormulaMap() {
    // Because the field is nulled first, the map is rebuilt on every call. Only macro nodes that
    // are leaves and not internal are included.
    formulaMap = null;
    if (formulaMap == null) {
      formulaMap = new NamedMap<>();
      for (LoadNode node : refs.values()) {
        if (node.getType() == EyeType.macro && !node.internal && node.isLeaf()) {
          EyeRef ref = node.createRef();
          formulaMap.put(ref);
        }
      }
    }
    return formulaMap;
  }

  public NavTreeVodel ensureHome() {
    // The global tree is fetched once and then moved under whichever page is current, so every
    // page shows the same tree instance.
    if (navTree == null) {
      navTree = Env.ensureGlobal(NavTreeVodel.class);
    }
    if (navTree.getParent() != Env.getPage()) {
      Env.getPage().add(navTree);
    }
    return navTree;
  }

  /** take a formula reference and return a macro operator
   * 
   * Used when we need to find IOperator But all we have is 
   * an EyeRef.
   * 
   */
  public Operator ensureImportOp(EyeRef ref) {

      // Operator name is restricted-ASCII label + "-" + id + "_Macro", e.g. "Mom-7_Macro" for
      // label "Mom" and id 7 when the label is unchanged by the conversion. An operator already
      // registered under that name is returned as is.
      String name = StringUtil.toRestrictedAscii(ref.recordLabel) + "-" + ref.recordId + "_Macro";
    Operator op = OpService.get().allOperators.get(name);
    if (op != null){
      return op;
    }

    if (ref.recordDescription == null){
      throw new IllegalStateException("How did " + ref.toHandle() + " get a null description?");
    }
    // The description is HTML: the first h1 gives the template, which is used for both template
    // arguments. A missing h1 raises a UserException.
    Document d = Jsoup.parse(ref.recordDescription);
    Element e = d.getElementsByTag("h1").first();
    if (e == null){
      throw new UserException(ref.toHandle() + " does not have the correct directive",
            true);
    }
    String template = e.text();
    OpType type = EyeRef.inferOpType(ref.recordLabel);
    Elements summary = d.getElementsByTag("h2");
    ImportOp macro = new ImportOp(name, type, template, template);
    macro.source = ref;
    // With an h2, the first h2's text is the description. Otherwise the h1 is removed and the
    // remaining body HTML is used, or "macro for <h1 text>" when nothing is left.
    if (summary.size() > 0){
      String description = summary.first().text();
      macro.setDescription(description);
    } else {
      e.remove();
      String body = d.body().html().trim();
      if (body.isEmpty()){
        macro.setDescription("macro for " + e.text());
      } else {
        macro.setDescription(body);
      }
    }
    return macro;

  }

  public Operator ensureImportOp(String opText) {
    // the macro may have been deleted or otherwise made
    // unreachable, in which case a placeholder is used.
    long id = Long.parseLong(StringUtil.substring(opText, "-", "_", false));
    LoadNode node = getLoadNode(Long.valueOf(id), EyeType.macro);
    Operator op;
    if (node == null){
      ServiceEnv.report("Cannot find macro " + opText + " so replacing it with placeholder");
      op = Ops.PLACEHOLDER;
    } else {
      op = ensureImportOp(node.createRef());
    }
    return op;
  }

  public EyeRef ensureRef(LoadNode node){
    // Delegates by id, so it throws when the node's id is not in refs.
    return ensureRef(node.id);
  }

  public EyeRef ensureRef(Long id) {
    get().ready();
    // An unknown id sets needsUpdate so the next maybeUpdate refreshes, then throws.
    assert refs != null;
    LoadNode orig = refs.get(id);
    if (orig == null){
      needsUpdate = true;
      throw new IllegalStateException("Cannot find " + id);
    }
    return orig.createRef();
  }

  public EyeRef ensureRef(Long id, EyeType type) {

    // Never waits for readiness: before the service is ready, or when no node of this type has the
    // id, a bare ref labelled "link" is returned.
    if (isReady()) {

      LoadNode node = getLoadNode(id, type);
      if (node != null) {
        EyeRef ref = node.createRef();
        ref.recordLabel = ref.getLabel();
        return ref;
      }
    }
    EyeRef ref = new EyeRef(type);
    ref.recordId = id;
    ref.recordLabel = "link";


    return ref;
  }

  public EyeRef ensureSynopsisRef() {
    // Looks up the macro named "Synopsis" and calls createRef on the result with no null check.
    LoadNode node = getLoadNode("Synopsis", EyeType.macro);
    return node.createRef();
  }

  /** the first watchlist, or null if there is none
   */
  public EyeRef getFirstWatchlist() {
    // Returns the earliest watchlist in refs' insertion order.
    ready();
    for (LoadNode node: refs.values()){
      if (node.getType() == EyeType.watchlist){
        return node.createRef();
      }
    }
    return null;
  }

  /**
   * the home page is the first page in the breadcrumbs of the 
   * current location.  If there is no home location, we return a new HoldingPage.
   */
  public HoldingPage getHome() {
    // The home is the target of the first breadcrumb. A page with no crumbs, a null or killed
    // target gets a new HoldingPage. Any throwable, including a failed cast, is admin-reported and
    // also yields a new HoldingPage.
    try {
      PageVodel current = Env.getPage();

      if (current.crumbs.getChildCount() == 0) {
        return new HoldingPage();
      }
      PageLinkVodel homeLink = (PageLinkVodel) current.crumbs.getChild(0);

      HoldingPage page = (HoldingPage) homeLink.target;
      if (page != null && !page.killed) {
        return page;
      }
      Log.warning("why is the first link not a home page?");
      return new HoldingPage();
    } catch (Throwable e) {
      ServiceEnv.adminReport(e);
      return new HoldingPage();
    }
  }

  protected EyeRecord createRefs(final List<EyeRef> nodes) {
    // Each ref becomes [type name, record id, label], e.g. [["watchlist", 12, "Tech"]], under
    // "typed-refs".
    EyeRecord r = new EyeRecord();
    ArrayList refList = new ArrayList();
    for (EyeRef node: nodes){
      ArrayList list = new ArrayList();
      list.add(node.recordType.name());
      list.add(node.getRecordId());
      list.add(node.recordLabel);
      refList.add(list);
    }
    r.set("typed-refs", refList);
    return r;
  }  

  public LoadNode getLoadNode(long id) {
    // Does not call ready: returns null while refs is still unset.
    if (refs == null) {
      return null;
    }
    return refs.get(id);
  }

  public LoadNode getLoadNode(Long id, EyeType type) {
    // Waits for readiness; a node with the id but a different type yields null.
    ready();
    assert refs != null;

    LoadNode node = getLoadNode(id);
    if (node != null && node.getType() == type) {
      return node;
    }
    return null;
  }

  public final LoadNode getLoadNode(String key) {
    // The key may be a plain name or a colon path; the type is always macro.
    return getLoadNode(key, EyeType.macro);
  }

  /** return the first node of the given type matching the key.
   * */
  public LoadNode getLoadNode(String key, EyeType type) {
    // Case-insensitive match on the name, or on a colon-separated ancestor path, without the
    // ownership check.
    return getLoadNode(key, type, false);
  }

  /** get load node for this operator.
   */
  public LoadNode getLoadNodeForOperator(Operator op) {
    // Minion operators never have an example. The key replaces underscores with spaces, so
    // "when_since" becomes "Operator 101:when since", a leaf "when since" under "Operator 101".
    if (op instanceof MinionOp){
      return null;
    }
    LoadNode node = null;
    String key =  "Operator 101:" + op.getName().replaceAll("[_]", " ");
    // Order tried: pickFilter by name (skipped for one-character names), pickFilter by first alias
    // (only when syn is set), tradingModel by name, tradingModel by alias. The alias is used as
    // returned, with no underscore replacement.
    if (op.getName().length() > 1) {
      node = getLoadNode(key, EyeType.pickFilter);
    }
    String alias = null;
    if (node == null && op.syn != null){
      alias = "Operator 101:" + op.getAliases()[0];
      node = getLoadNode(alias, EyeType.pickFilter);
    }
    if (node == null){
      node = getLoadNode(key, EyeType.tradingModel);
      if (node == null && alias != null){
        node = getLoadNode(alias, EyeType.tradingModel);
      }
    }

    if (node == null){
      StringBuilder message = new StringBuilder("Missing example for operator " + op.getName());
      if (alias != null){
        message.append(". Could also be known as " + alias);
      }
      Log.config(message.toString(), "vodel");
    }
    return node;    
  }

  public List<LoadNode> getLoadNodes(String key, EyeType type) {

    // Matches by substring of the node's path, not its name, and returns every match in refs'
    // order; refs must already be set.
    ArrayList<LoadNode> accum = new ArrayList<>();
    for (LoadNode node : refs.values()) {
      if (node.getType() == type && node.path.contains(key)) {
        accum.add(node);
      }
    }
    return accum;

  }

  public List<LoadNode> getMyLoadNodes(EyeType type) {
    // Returns every node of the type that isMine accepts, in refs' order; refs must already be
    // set.
    ArrayList<LoadNode> accum = new ArrayList<>();
    for (LoadNode node : refs.values()) {
      if (node.getType() == type && node.isMine()) {
        accum.add(node);
      }
    }
    return accum;
  }

  /** Get a Load node but only if it is one that
   * belongs to the user.
   */
  public LoadNode getMyNode(String key, EyeType type) {
    // Same lookup as getLoadNode(String, EyeType) but also requires isMine.
    return getLoadNode(key, type, true);
  }

  /** get this page's parent
   */
  public <X extends HasAccountPage> X getParentPage() {
    // The parent is the target of the current page's last breadcrumb; with no crumbs a new
    // HoldingPage is returned. The cast to X is unchecked.
    HasAccountPage source = (HasAccountPage) Env.getPage();
    assert !source.dying: source.toHandle() + " should not already be dying!";
    PageLinkVodel link = (PageLinkVodel) source.crumbs.getLastChild();
    if (link == null) {
      return (X) new HoldingPage();
    }
    return (X) link.target;

  }

  /** count the courses whose names do not contain "Equities Lab".
   */
  public int getPrivateCourseCount() {
    // Waits for readiness first; the "Equities Lab" test is case-sensitive.
    ready();
    int count = 0;
    for (LoadNode node:refs.values()){
      if (node.getType() == EyeType.course && !node.getName().contains("Equities Lab")){
        count ++;
      }
    }
    return count;
  }

  /**
   * restore the parent page
   */
  public void goBack() {

    // Restores the page behind the current page's last breadcrumb.
    HasAccountPage parent = this.getParentPage();
    Env.restorePage(parent);
  }

  public final void goForward(EyeRef ref){
    // Navigates using the ref's record type and id.
    goForward(ref.recordType, ref.getRecordId());
  }

  /** This takes an Eye Type, and sets it as a handler for a NULL id.
   * Can be used if you don't have an id in hand.
   * 
   * @param t
   */
  public final void goForward(EyeType t) {
    // Despite the name, this teleports with a null id rather than pushing onto the breadcrumbs.
    teleportTo(t, null);
  }

  public void goForward(HasAccountPage page) {
    // The current account page is told about the child page before the breadcrumbs move forward.
    if (Env.getPage() instanceof HasAccountPage){
      HasAccountPage source = (HasAccountPage) Env.getPage();
      source.doUpdateChildPage(page);
    }
    BreadCrumbsVodel crumbs = Env.getPage().crumbs;
    assert crumbs != null;
    crumbs.goForwardTo(page);
  }

  public final void goForward(EyeType type, Long id) {
    // Builds a page of the given type for the id and pushes it onto the breadcrumbs.
    HasAccountPage createdPage = createPage(type);
    createdPage.setRecordId(id);
    goForward(createdPage);
  }

  public final void goForward(LoadNode n) {
    // Navigates using the node's type and id.
    goForward(n.getType(), n.id);
  }
  public final void goForward(Long id) {
    // ensureRef throws for an id not in refs, so navigation never starts for an unknown id.
    goForward(ensureRef(id));
  }
  public void goHome() {
    // Restores the home page that getHome finds, which may be a new HoldingPage.
    HoldingPage page = this.getHome();
    Env.restorePage(page);
  }
  public void groupAddDescription(final String name, final String description) {
    runLazy("save", new Runnable() {

      @Override
      public void run() {
        // getLoadNode splits on ":", so "Template:X" resolves to a macro named X beneath a
        // "Template" ancestor. The id is sent only when that node exists.
        String key = "Template:" + name;
        LoadNode node = getLoadNode(key);

        ConnectionService connection = ConnectionService.get();
        EyeRecord r = new EyeRecord();
        r.set("label", key);
        r.set("description", description);
        if (node != null) {
          r.set("id", node.id);
        }
        connection.put("/FormulaControl/addGroupDescription", r.toYaml(), null);
        populate();
      }
    });
  }

  public void groupCopy(final ArrayList<EyeRef> nodes) {

    // Posts the typed refs to copyGroup, then repopulates; failures are reported.
    runLazy("save", new Runnable() {
      @Override
      public void run() {
        try {
          ConnectionService connection = ConnectionService.get();
          EyeRecord r = createRefs(nodes);
          connection.put("/AccountControl/copyGroup", r.toYaml(), null);
          populate();
        } catch (Throwable e) {
          Env.get();
          ServiceEnv.report(e);
        }
      }
    });
  }

  public void groupMove(final String target, final List<EyeRef> nodes) {

    // Like copy, with the destination sent as "target".
    runLazy("save", new Runnable() {
      @Override
      public void run() {
        try {
          ConnectionService connection = ConnectionService.get();
          EyeRecord r = createRefs(nodes);
          r.set("target", target);
          connection.put("/AccountControl/moveGroup", r.toYaml(), null);
          populate();
        } catch (Throwable e) {
          Env.get();
          ServiceEnv.report(e);
        }
      }
    });
  }

  public void groupRename(final String name, final String result, final List<EyeRef> ids) {
    // Sends the old and new group names with the affected refs to renameGroup, then repopulates.
    runLazy("save", new Runnable() {
      @Override
      public void run() {
        try {
          ConnectionService connection = ConnectionService.get();

          EyeRecord r = createRefs(ids);
          r.set("original", name);
          r.set("replacement", result);
          connection.put("/AccountControl/renameGroup", r.toYaml(), null);

          populate();
        } catch (Throwable e) {
          Env.get();
          ServiceEnv.report(e);
        }
      }
    });
  }

  @Override
  public boolean isCritical() {
    // Always true.
    return true;
  };

  public void launchTutorial() {
    // Tries the course "Equities Lab 101", then "Investing Basics". If neither exists, a notice is
    // reported and the knowledge base opens in the browser.
    LoadNode node = get().getLoadNode("Equities Lab 101", EyeType.course);
    if (node == null) {
      node = get().getLoadNode("Investing Basics", EyeType.course);

    }
    if (node == null) {
      ServiceEnv.get();
      ServiceEnv.report("You are not a member of Equities Lab 101, so going to our knowledge base instead");
      BrowserUtil.launch("https://www.support.example/learn-support/");
    } else {
      goForward(node);
    }
  }

  /** update only if ready and an update is needed
   * 
   */
  public void maybeUpdate() {
    // The home tree is reattached to the current page even when no update runs.
    ensureHome();
    if (isReady() && needsUpdate) {
      Log.config("request update", "nav");
      update();
    } else {
      Log.config("refuse update as ready:" + isReady() + " needsUpdate:" + needsUpdate , "nav");
    }
  }
  public void populate() {
    // Order matters: the formula cache is dropped, the tree is filled from the "home" table, the
    // tools are refreshed if flagged and needsUpdate is cleared. Only then is the backtest pass
    // scheduled on the same table.
    Log.config("start populate", "nav");
    formulaMap = null;
    ensureHome();
    EyeRecord home = requestHome();
    EyeTable table = (EyeTable) home.require("home");
    ensureHome().populate(table);
    if (this.toolsNeedsUpdate){
      ToolTreeVodel tools = Env.getGlobal(ToolTreeVodel.class);
      if (tools != null){
        tools.updateFormulas();
      } 
      FilterControlTreeVodel filterTools = Env.getGlobal(FilterControlTreeVodel.class);
      if (filterTools != null){
        filterTools.updateFormulas();
      }
      this.toolsNeedsUpdate = false;
      Log.config("tools updated", "nav");
    }
    Log.config("end populate", "nav");
    needsUpdate=false;
    get().addBacktestData(table);
    assert refs.size() > 0: "uh oh, we did not get any items";
  }

  public void rename(final LoadNode load, final String newName) {
    runLazy("save", new Runnable() {
      @Override
      public void run() {
        try {
          ConnectionService connection = ConnectionService.get();
          // Sends id, current label, new label and type to rename, then repopulates; failures are
          // reported.
          EyeRecord r = new EyeRecord();
          r.set("id", load.id);
          r.set("label", load.getName());
          r.set("newLabel", newName);
          r.set("type", load.getType());
          connection.put("/AccountControl/rename", r.toYaml(), null);
          populate();
        } catch (Throwable e) {
          Env.get();
          ServiceEnv.report(e);
        }
      }
    });
  }

  public void rename(final String name, final String result, final EyeRef ref) {

    // Renames a single ref through renameGroup with "leaf" set to true.
    final List<EyeRef> ids = ListUtil.create(ref);
    runLazy("save", new Runnable() {
      @Override
      public void run() {
        try {
          ConnectionService connection = ConnectionService.get();

          EyeRecord r = createRefs(ids);
          r.set("original", name);
          r.set("replacement", result);
          r.set("leaf", true);
          connection.put("/AccountControl/renameGroup", r.toYaml(), null);
          populate();
        } catch (Throwable e) {
          Env.get();
          ServiceEnv.report(e);
        }
      }
    });
  }

  /**
   * create a page of the given type for the id and teleport to it.
   */
  public final void teleportTo(EyeType type, Long id){
    // Builds a page of the given type for the id and hands it to teleportTo(page).
    HasAccountPage createdPage = createPage(type);
    createdPage.setRecordId(id);
    teleportTo(createdPage);
  }

  public void teleportTo(HasAccountPage page) {
    // The page must not be rendered yet. With no current page it is simply run, and the
    // breadcrumbs are left alone.
    assert !page.isRendered();
    if (Env.getPage() == null) {
      page.run();
      Log.info("We lost our environments before swapping to " + page);
      return;
    }
    BreadCrumbsVodel crumbs = Env.getPage().crumbs;

    HasAccountPage current = (HasAccountPage) Env.getPage();

    // When the current page is home for the target, the target is pushed forward onto the
    // breadcrumbs; otherwise the breadcrumbs' teleportTo is used.
    if (current != null && current.isHomeFor(page)) {
      crumbs.goForwardTo(page);
    } else {
      crumbs.teleportTo(page);
    }

  }

  public void teleportTo(LoadNode n) {
    // Teleports using the node's type and id.
    teleportTo(n.getType(), n.id);
  }
  public void update() {
    // Cancelling the backtest task stops a pass over the previous table; populate schedules a new
    // one.
    cancel(BACKTEST_DATA_TASK);
    runLazy("update!", () -> populate());
  }

  public void updateWithNotify(final String message) {
    // Cancels any pending lazy update, runs populate on a background worker, and reports the
    // message in done.
    cancel("update!");
    new EyeWorker() {
      @Override
      protected void doInBackground() {
        NavService.get().populate();
      }
      protected void done() {
        ServiceEnv.report(message);
      }
    }.execute();
  }

  @Override
  protected void init() {
    // Expected to run once, before refs is set and before the service is ready.
    assert refs == null;
    assert !isReady();
    populate();
  }
  protected EyeRecord requestHome() {
    // Adds the filterLevel parameter only when a level is set.
    if (filterLevel != null) {
      return Env.getConnectionService().get("AccountControl/getHome", HttpConnectionService.createParams(STRATEGY_FILTER_LEVEL_KEY, filterLevel));
    }
    return Env.getConnectionService().get("AccountControl/getHome", null);
  }

  private void debugCheck(String path, EyeType type, boolean exists) {
    // Prints a line only when the lookup disagrees with the expected flag.
    LoadNode loadNode = getLoadNode(path, type);
    if (exists && loadNode == null) {
      System.out.println("Missing " + path);
    } else if (!exists && loadNode != null) {
      System.out.println("path " + path + " should not match " + loadNode);
    }

  }

  private LoadNode getLoadNode(String key, EyeType type, boolean mustBeMine) {
    // A key with ":" is split on colons with surrounding spaces and reversed, so "segment :
    // sector:basic materials" gives leaf "basic materials" with path [basic materials, sector,
    // segment]. The scan returns the first node in refs' order whose type, name (ignoring case),
    // ownership and ancestor path all match.
    String [] fullPath = null;
    if (key.contains(":")){
      fullPath = key.split(" *: *");
      ArrayUtils.reverse(fullPath);
      key = fullPath[0];
    }
    assert refs != null;
    assert refs.values() != null;
    for (LoadNode node : refs.values()) {
      if (node.getType() == type && node.getName().equalsIgnoreCase(key) && (!mustBeMine || node.isMine())) {
        if (fullPath == null || isPath(node, fullPath)){
          return node;
        }
      }
    }
    return null;
  }

}
