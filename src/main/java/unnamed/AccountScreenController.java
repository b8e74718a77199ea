/*
 * Runs the account setup flow: a language screen, then a welcome screen, then a new-user or
 * sign-in form that submits a nickname and password. handleEvent swaps the shown XmlScreen for
 * each UI action. On a valid submit it starts a chain of HTTP requests: notification config,
 * addUser (new users only), user, heads, achievements, friends and news. onResponse matches each
 * reply to the token kept for its request, parses it and enqueues the next step. The dirty flag
 * blocks resubmits while a chain runs, and the first error ends it through clearState. Parsed
 * results stay in fields read through the static getters.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

public final class AccountScreenController
  extends SyncedScreen
{
  /**
   * The player state this flow reads from and writes to. It supplies the stored account, the
   * Bluetooth address, the uid nickname and the last operation time, and it receives the news
   * count.
   */
  private PlayerState host;
  /**
   * Starts as the stored account or a blank User; parseUser replaces it with the account the
   * server returns.
   */
  private User user;
  /**
   * Static so isLanguageSupported can read it. The selLang branch sets it to null, and the back
   * branch creates a fresh one before rebuilding the language screen.
   */
  private static LanguageSettings langData = new LanguageSettings();
  private XmlScreen languageScreen;
  private XmlScreen welcomeScreen;
  private XmlScreen newUserScreen;
  private XmlScreen signInScreen;
  /**
   * Language code picked on the language screen; sent as the language parameter when a new user is
   * added.
   */
  private String selectedLang;  
  /**
   * Trimmed values from the last submit. Every authenticated request in the chain builds its basic
   * authorization header from this pair.
   */
  private String nickname;
  private String password;
  /**
   * Results of parseHeads, parseAchievements and parseUsers, read by other classes through the
   * static getters.
   */
  private Vector heads;
  private Vector achievements;
  private Vector users;	
  /**
   * 1 for the new-user form, 2 for sign-in. It is set when the form opens and read by onResponse
   * and parseHeads, so it must be set before a submit.
   */
  private int flowMode;	
  /**
   * Set by parseUser from comparing the client version with the server's latest; only the sign-in
   * path of parseHeads reads it.
   */
  private boolean versionOk = false;
  /**
   * Each token is a fresh Object created just before its request is enqueued. onResponse compares
   * by equals, which for a plain Object is identity, so only the reply to the latest request of
   * each kind matches.
   */
  private Object notificationToken;
  private Object addUserToken;
  private Object userToken;
  private Object headsToken;
  private Object achievementsToken;
  private Object friendsToken;
  private Object newsToken;
  
  public AccountScreenController(PlayerState host)
  {
    this.host = host;
    this.user = host.loadAccount();
    // Falls back to an empty User when the host has no stored account, so user is not null after
    // construction.
    if (this.user == null) {
      this.user = new User();
    }
  }
  
  /**
   * Returns null when both fields pass, otherwise one message. The password is checked first, so a
   * 3-character password with a 2-character nickname reports only the password. The minimums are 6
   * characters for the password and 4 for the nickname, counted after trimming.
   */
  private String validateInput()
  {
    String result = null;
    if (this.password.length() < 6) {
      result = f.a_14("INV_PASSWORD") + ": " + f.a("FIELD_TOO_SHORT", 
        new Object[] { String.valueOf(6) });
    } else if (this.nickname.length() < 4) {
      result = f.a_14("INV_NICKNAME") + ": " + f.a("FIELD_TOO_SHORT", 
        new Object[] { String.valueOf(4) });
    }
    return result;
  }
  
  /**
   * Branches that return false end handling there. back, backToWelcome, ageok and both submit
   * branches fall through the remaining checks, which cannot match the same source, and reach
   * return true, as does any unrecognised source.
   */
  public final boolean handleEvent(Object source, Object[] param)
  {
    if ("focLang".equals(source))
    {
      // The focused language item in param[0] drives the label refresh on the language screen.
      this.langData.refreshLabels((LanguageItem)param[0]);
      return false;
    }
    // Reached from the language list and from onFinish. It loads messages for the chosen code,
    // then replaces the content with the welcome screen and drops langData.
    if ("selLang".equals(source))	
    {
      this.selectedLang = ((String)param[0]);	
      
      UiUtil.loadMessages(this.selectedLang);
      
      this.welcomeScreen = 
        f.a_8("/welcome_s.xml", null);
      this.welcomeScreen.cleanupWhenRemoved = true;
      this.content = this.welcomeScreen;
      
      show();
      
      this.langData = null;
      
      return false;
    }
    if ("back".equals(source))
    {
      // Recreates the language data dropped by selLang before the language screen is rebuilt from
      // it.
      this.langData = new LanguageSettings();
      this.languageScreen = 
        f.a_8("/language_s.xml", this.langData);
      this.languageScreen.cleanupWhenRemoved = true;
      this.content = this.languageScreen;
      
      show();
    }
    if ("backToWelcome".equals(source))
    {
      this.welcomeScreen = 
        f.a_8("/welcome_s.xml", null);
      this.welcomeScreen.cleanupWhenRemoved = true;
      this.content = this.welcomeScreen;
      
      show();
    }
    if ("newuser".equals(source))
    {
      // flowMode 1 later routes the notification reply to the addUser step.
      this.flowMode = 1;
      
      // The loading overlay stays up only while the screen is built and shown.
      ProgressOverlay.showLoading();
      this.newUserScreen = 
        f.a_8("/new_user_s.xml", this.host);
      this.newUserScreen.cleanupWhenRemoved = true;
      this.content = this.newUserScreen;
      show();
      ProgressOverlay.hideLoading();
      
      return false;
    }
    if ("signin".equals(source))
    {
      // flowMode 2 skips addUser and goes straight to the user request after the notification
      // step.
      this.flowMode = 2;
      
      ProgressOverlay.showLoading();
      this.signInScreen = 
        f.a_8("/sign_in_s.xml", null);
      this.signInScreen.cleanupWhenRemoved = true;
      this.content = this.signInScreen;
      show();
      ProgressOverlay.hideLoading();
      
      return false;
    }
    // Keeps the new-user submit button enabled only while the age checkbox is ticked.
    if ("ageok".equals(source))
    {
      ButtonWidget button = 
        (ButtonWidget)this.newUserScreen.findComponent("bnusbmt");
      CheckBox checkBox = 
        (CheckBox)this.newUserScreen.findComponent("ageVerifyCB");
      if (checkBox.isSelected()) {
        button.setEnabled(true);
      } else {
        button.setEnabled(false);
      }
    }
    if ("nusbmt".equals(source))
    {
      // Ignores the submit while an earlier chain is still running.
      if (this.dirty) {
        return false;
      }
      // param[0] and param[1] carry the nickname and password fields.
      this.nickname = TreeNode2.asTrimmedString(param[0]);
      this.password = TreeNode2.asTrimmedString(param[1]);
      
      String validation = validateInput();
      if (validation == null) {
        // Both submit branches start the same chain with requestNotification; flowMode decides
        // where it goes next.
        ProgressOverlay.showActivity(f.a_14("ACT_GET_NTF"));
        requestNotification();
      } else {
        f.a(validation, 68);
      }
    }
    if ("sisbmt".equals(source))
    {
      if (this.dirty) {
        return false;
      }
      this.nickname = TreeNode2.asTrimmedString(param[0]);
      this.password = TreeNode2.asTrimmedString(param[1]);
      
      String validation = validateInput();
      if (validation == null) {
        ProgressOverlay.showActivity(f.a_14("ACT_GET_NTF"));
        requestNotification();
      } else {
        f.a(validation, 68);
      }
    }
    if ("doneok".equals(source))
    {
      // Exit is queued on the worker queue instead of being run inline.
      ExitAction action = new ExitAction(this);
      WorkerQueue.INSTANCE.addTask(action);
      return false;
    }
    if ("cancel".equals(source))
    {
      clearState();
      return false;
    }
    if ("offline".equals(source))
    {
      // Sets up the server configuration, a default player and cards locally. Any exception is
      // caught, so doneok is still dispatched and the flow completes.
      MainMidlet.OFFLINE_MODE = true;
      try
      {
        GameSetup.configureServer();
        GameSetup.addDefaultPlayer(this.host);
        GameSetup.addCards(this.host.loadAccount(), 1);
      }
      catch (Exception e)
      {
        f.a(e);
      }
      f.a().dispatch("doneok", null);
      
      return false;
    }
    return true;
  }
  
  public final void onFinish()
  {
    // Builds the language screen as content. It then dispatches selLang with the value of f.a_15()
    // when isLanguageSupported accepts it, otherwise with the default language code.
    this.languageScreen = 
      f.a_8("/language_s.xml", this.langData);
    this.languageScreen.cleanupWhenRemoved = true;
    this.content = this.languageScreen;
    if (isLanguageSupported(f.a_15()))
    {
      f.a().dispatch("selLang", new Object[] {
        f.a_15() });
    }
    else
    {
      f.a().dispatch("selLang", new Object[] { 
        Languages.DEFAULT.getCode() });
    }
  }
  
  /**
   * Scans the langList items of the static langData one by one, comparing case-insensitively, so
   * "EN" matches an item coded "en"; an empty list gives false.
   */
  public static boolean isLanguageSupported(String language)
  {
    FilteredIterator iter = langData.resolveValue("langList", false);
    while (iter.hasNext())
    {
      LanguageItem item = (LanguageItem)iter.next();
      if (item.getCode().equalsIgnoreCase(language)) {
        return true;
      }
    }
    return false;
  }
  
  private void requestNotification()
  {
    // First request of the chain. It carries no credentials, sends the config revision and a fixed
    // sid, and its reply is handled by the notification branch of onResponse.
    this.dirty = true;
    QueryParam[] params = {
      new QueryParam("rev", 
        String.valueOf(GameConfig.instance.getRevision())), 
      new QueryParam("sid", String.valueOf(34)) };
    this.notificationToken = new Object();
    HttpRequest request = 
      HttpRequest.get(
      "http://api.game-server.example/getNotification.xml", params, null, null, 
      false, false, this, this.notificationToken);
    
    TaskQueue.getInstance().enqueue(request);
  }
  
  private void requestUser()
  {
    // Fetches the account with basic authorization. bt_address is included only when the host has
    // a non-empty address; otherwise that array slot is null.
    this.dirty = true;
    
    String btAddr = this.host.getBtAddress();
    QueryParam btQP = null;
    if ((btAddr != null) && (!btAddr.equals(""))) {
      btQP = new QueryParam("bt_address", btAddr);
    }
    try
    {
      String encodingStr = new String(
        MainMidlet.PLATFORM.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    QueryParam[] params = { 
      new QueryParam("mobile_platform", MainMidlet.PLATFORM), 
      new QueryParam("mobile_version", MainMidlet.CLIENT_VERSION_STR), 
      btQP, 
      new QueryParam("client_type", String.valueOf(2)), 
      new QueryParam("current_time", String.valueOf(MainMidlet.currentTimeMillis())) };
    
    QueryParam[] headers = { 
      new QueryParam("authorization", 
        HttpUtil.basicAuthHeader(this.nickname, this.password)) };
    
    this.userToken = new Object();
    HttpRequest request = 
      HttpRequest.get(HttpUtil.buildUrl("/getUser.xml"), params, null, headers, 
        false, false, this, this.userToken);
    
    TaskQueue.getInstance().enqueue(request);
  }
  
  private String parseUser(HttpResponse response)
    throws IOException, PositionedException
  {
    // Errors in the reply envelope come back as a message, while read failures are thrown and end
    // up in onResponse's catch. On success the user element replaces the user field. The text of
    // the following element is split at dots into bytes and compared with the client version to
    // set versionOk.
    String error = null;
    
    XmlReader reader = new XmlReader();
    reader.setInput((InputStream)response.getBody(), "UTF-8");
    
    error = HttpUtil.parseResponse(reader);
    if (error == null)
    {
      reader.nextTag();
      
      reader.require(2, null, "user");
      
      User user = new User();
      user.parseFrom(reader);
      this.user = user;
      
      reader.nextTag();
      
      String version = reader.nextText();
      byte[] latestSv = 
        TreeNode2.parseByteArray(version, ".");
      this.versionOk = ByteArrayUtil.compareBytes(MainMidlet.CLIENT_VERSION, 
        latestSv);
    }
    return error;
  }
  
  private String parseHeads(HttpResponse response)
    throws IOException, PositionedException
  {
    // Reset first, so a failed parse leaves heads null; children other than head are skipped.
    this.heads = null;
    String error = null;
    
    XmlReader reader = new XmlReader();
    reader.setInput((InputStream)response.getBody(), "UTF-8");
    
    error = HttpUtil.parseResponse(reader);
    if (error == null)
    {
      reader.nextTag();
      
      reader.require(2, null, "heads");
      
      reader.nextTag();
      this.heads = new Vector();
      while (reader.getEventType() != 3)
      {
        if (!"head".equals(reader.getName()))
        {
          reader.skipSubTree();
        }
        else
        {
          CharacterHead head = new CharacterHead();
          head.readFields(reader);
          
          // A head reporting 127 is rewritten by flow: new users get 11, and sign-in gets 11 when
          // versionOk or 0 otherwise. Other flowMode values keep 127. For example, sign-in with an
          // outdated client turns 127 into 0.
          if (head.getConditionAdjusted() == 127) {
            switch (this.flowMode)
            {
            case 1: 
              head.setCondition((byte)11);
              break;
            case 2: 
              head.setCondition(this.versionOk ? 
                (byte)11 : 
                (byte)0);
            }
          }
          this.heads.addElement(head);
        }
        reader.nextTag();
      }
      // An empty heads list is returned as an error, which ends the chain in onResponse.
      if (this.heads.isEmpty())
      {
        error = f.a_14("E_NO_HEADS");
        return error;
      }
    }
    return error;
  }
  
  private String parseAchievements(HttpResponse response)
    throws IOException, PositionedException
  {
    // Unlike parseHeads and parseUsers, this does not reset the achievements field at the start,
    // so a failed parse keeps the previous list. Non-achievement children are skipped.
    String error = null;
    
    XmlReader reader = new XmlReader();
    reader.setInput((InputStream)response.getBody(), "UTF-8");
    
    error = HttpUtil.parseResponse(reader);
    if (error != null) {
      return error;
    }
    if (error == null)
    {
      reader.nextTag();
      
      reader.require(2, null, "achievements");
      
      reader.nextTag();
      this.achievements = new Vector();
      while (reader.getEventType() != 3)
      {
        if (!"achievement".equals(reader.getName()))
        {
          reader.skipSubTree();
        }
        else
        {
          Achievement achievement = new Achievement();
          achievement.parse(reader);
          this.achievements.addElement(achievement);
        }
        reader.nextTag();
      }
    }
    return error;
  }
  
  private String parseUsers(HttpResponse response)
    throws IOException, PositionedException
  {
    // Parses the friends reply into a fresh users Vector, skipping children other than user; users
    // stays null after an error envelope.
    this.users = null;
    String error = null;
    
    XmlReader reader = new XmlReader();
    reader.setInput((InputStream)response.getBody(), "UTF-8");
    
    error = HttpUtil.parseResponse(reader);
    if (error == null)
    {
      reader.nextTag();
      
      reader.require(2, null, "users");
      
      reader.nextTag();
      this.users = new Vector();
      while (reader.getEventType() != 3)
      {
        if (!"user".equals(reader.getName()))
        {
          reader.skipSubTree();
        }
        else
        {
          User user = new User();
          user.parseFrom(reader);
          this.users.addElement(user);
        }
        reader.nextTag();
      }
    }
    return error;
  }
  
  // Each token marks one step of the sign-in chain; a successful step starts the next request.
  public final void onResponse(Object token, HttpResponse response)
    throws IOException
  {
    // Replies for this controller are handled one at a time under the shared lock.
    synchronized (this.lock)
    {
      String error = null;
      try
      {
        // Replies arriving while dirty is false are dropped without further work.
        if (!this.dirty) {
          return;
        }
        Exception exception = response.getError();
        if (exception == null) {
          if (token.equals(this.notificationToken))
          {
            error = HttpUtil.loadConfig(response);
            if (error == null)
            {
              // A critical message stops the chain and is passed on with the !exit action. The
              // return skips the error handling below, so clearState is not called.
              if (GameConfig.instance.hasCriticalMessage())
              {
                f.a(GameConfig.instance.getCriticalMessage(), 8, 
                  "!exit", null);
                return;
              }
              switch (this.flowMode)
              {
              case 1: 
                ProgressOverlay.showActivity(f.a_14("ACT_ADD_USER"));
                
                // Each step sets dirty again before enqueuing its request, so later replies are
                // still accepted.
                this.dirty = true;
                
                AccountScreenController controller = this;
                
                String uname = controller.nickname;
                String upass = controller.password;
                try
                {
                  uname = 
                    new String(controller.nickname.getBytes("UTF-8"));
                  upass = 
                    new String(controller.password.getBytes("UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                  e.printStackTrace();
                }
                String btAddr = 
                  controller.host.getBtAddress();
                QueryParam btQP = null;
                if ((btAddr != null) && (!btAddr.equals(""))) {
                  btQP = new QueryParam("bt_address", btAddr);
                }
                QueryParam[] params = { 
                  new QueryParam("nickname", uname), 
                  new QueryParam("password", upass), 
                  
                  new QueryParam("mobile_version", 
                  MainMidlet.CLIENT_VERSION_STR), 
                  new QueryParam("mobile_platform", 
                  MainMidlet.PLATFORM), 
                  
                  new QueryParam("uid", 
                  controller.host.getNickname()), 
                  btQP, 
                  new QueryParam("language", 
                  controller.selectedLang) };
                
                // The password goes in the body of a POST, never in the address.
                QueryParam[] headers = { new QueryParam("content-type", 
                  "application/x-www-form-urlencoded") };
                controller.addUserToken = new Object();
                HttpRequest request = 
                  HttpRequest.post(HttpUtil.buildUrl("/addUser.xml"), 
                  params, null, headers, null, false, false, controller, 
                  controller.addUserToken);
                
                TaskQueue.getInstance().enqueue(request);
                return;
              case 2: 
                ProgressOverlay.showActivity(f.a_14("ACT_GET_USER"));
                
                requestUser();
                return;
              }
            }
          }
          else
          {
            if (token.equals(this.addUserToken))
            {
              // The addUser reply is only checked for an error envelope; then the user is fetched
              // as on the sign-in path.
              XmlReader reader = new XmlReader();
              reader.setInput((InputStream)response.getBody(), "UTF-8");
              
              error = HttpUtil.parseResponse(reader);
              if (error == null)
              {
                ProgressOverlay.showActivity(f.a_14("ACT_GET_USER"));
                
                requestUser();
              }
            }
            // Each if below tests a distinct token, so at most one of them handles a given reply.
            if (token.equals(this.userToken))
            {
              error = parseUser(response);
              if (error == null)
              {
                ProgressOverlay.showActivity(f.a_14("ACT_GET_USER_HEADS"));
                
                this.dirty = true;
                
                AccountScreenController controller = this;
                
                QueryParam[] headers = { 
                  new QueryParam("authorization", 
                  HttpUtil.basicAuthHeader(controller.nickname, 
                  controller.password)) };
                
                controller.headsToken = new Object();
                HttpRequest request = 
                  HttpRequest.get(
                  HttpUtil.buildUrl("/getUserHeads.xml"), null, null, 
                  headers, false, false, controller, 
                  controller.headsToken);
                
                TaskQueue.getInstance().enqueue(request);
              }
            }
            // Achievements are requested only after at least one head was parsed, with earned_only
            // set to false.
            if (token.equals(this.headsToken))
            {
              error = parseHeads(response);
              if (error == null)
              {
                ProgressOverlay.showActivity(f.a_14("ACT_GET_ACH"));
                
                this.dirty = true;
                
                AccountScreenController controller = this;
                
                QueryParam[] params = { 
                  new QueryParam("earned_only", 
                  "false") };
                QueryParam[] headers = { 
                  new QueryParam("authorization", 
                  HttpUtil.basicAuthHeader(controller.nickname, 
                  controller.password)) };
                
                controller.achievementsToken = new Object();
                HttpRequest request = 
                  HttpRequest.get(
                  HttpUtil.buildUrl("/getAchievements.xml"), 
                  params, null, headers, false, true, controller, 
                  controller.achievementsToken);
                
                TaskQueue.getInstance().enqueue(request);
              }
            }
            if (token.equals(this.achievementsToken))
            {
              error = parseAchievements(response);
              if (error == null)
              {
                ProgressOverlay.showActivity(f.a_14("ACT_GET_FRIENDS"));
                
                this.dirty = true;
                
                AccountScreenController controller = this;
                
                QueryParam[] headers = { 
                  new QueryParam("authorization", 
                  HttpUtil.basicAuthHeader(controller.nickname, 
                  controller.password)) };
                
                controller.friendsToken = new Object();
                HttpRequest request = 
                  HttpRequest.get(
                  HttpUtil.buildUrl("/getFriends.xml"), null, null, 
                  headers, false, false, controller, controller.friendsToken);
                
                TaskQueue.getInstance().enqueue(request);
              }
            }
            if (token.equals(this.friendsToken))
            {
              error = parseUsers(response);
              if (error == null)
              {
                AccountScreenController controller = this;
                
                // The news request passes the host's last operation time as last_update.
                QueryParam[] params = { 
                  new QueryParam("last_update", 
                  String.valueOf(controller.host.getLastOpTime())) };
                
                QueryParam[] headers = { 
                  new QueryParam("authorization", 
                  HttpUtil.basicAuthHeader(controller.nickname, 
                  controller.password)) };
                
                controller.newsToken = new Object();
                HttpRequest request = 
                  HttpRequest.get(
                  HttpUtil.buildUrl("/getNews.xml"), 
                  params, null, headers, false, false, controller, 
                  controller.newsToken);
                
                TaskQueue.getInstance().enqueue(request);
              }
            }
            if (token.equals(this.newsToken))
            {
              XmlReader reader = new XmlReader();
              
              reader.setInput((InputStream)response.getBody(), "UTF-8");
              
              error = HttpUtil.parseResponse(reader);
              if (error == null)
              {
                // The first element's text is parsed as an int for the host's new-news count, and
                // non-numeric text throws and is reported as E_UNEXPECTED. The record is saved
                // before the account SaveTask starts on its own thread.
                reader.nextTag();
                
                AccountScreenController controller = this;
                
                controller.host
                  .setNewNews(Integer.parseInt(reader
                  .nextText()));
                controller.host.saveRecord();
              }
              if (error == null)
              {
                SaveTask saveAccount = new SaveTask(this);
                new Thread(saveAccount).start();
              }
            }
          }
        }
        else
        {
          // A null exception message would throw here and be reported as E_UNEXPECTED. When the
          // message equals the E_HTTP_1 text, state is cleared and the choice is passed on with
          // the offline and !exit actions instead of an error.
          error = exception.getMessage();
          if (error.equals(f.a_14("E_HTTP_1")))
          {
            clearState();
            
            f.a(f.a_14("ASK_OFFLINE"), 784, 
              "offline", "!exit");
            return;
          }
        }
      }
      catch (Throwable e)
      {
        // Any Throwable, including parse failures and thrown IOExceptions, replaces the error with
        // E_UNEXPECTED.
        error = f.a_14("E_UNEXPECTED");
      }
      finally
      {
        // Runs on every path, including early returns, so each reply body that is an InputStream
        // gets closed.
        Object resp = response.getBody();
        if ((resp instanceof InputStream)) {
          ((InputStream)resp).close();
        }
      }
      // A null error means the step succeeded or the reply was ignored; otherwise state is cleared
      // and the message is passed on.
      if (error == null) {
        return;
      }
      clearState();
      f.a(error, 72);
    }
  }
  
  /**
   * Package-level static accessors give other classes in the package read access to the
   * controller's private state.
   */
  static PlayerState getHost(AccountScreenController controller)
  {
    return controller.host;
  }
  
  static String getPassword(AccountScreenController controller)
  {
    return controller.password;
  }
  
  static User getUser(AccountScreenController controller)
  {
    return controller.user;
  }
  
  static String getSelectedLang(AccountScreenController controller)
  {
    return controller.selectedLang;
  }
  
  static Vector getHeads(AccountScreenController controller)
  {
    return controller.heads;
  }
  
  static Vector getUsers(AccountScreenController controller)
  {
    return controller.users;
  }
  
  static Vector getAchievements(AccountScreenController controller)
  {
    return controller.achievements;
  }
}
