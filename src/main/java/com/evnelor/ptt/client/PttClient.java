/*
 * Runs a terminal session with a bulletin-board server over a ClientConnection and drives it by
 * sending keys and waiting for the screen to change. After connect, incoming bytes are fed into a
 * TerminalBuffer, the rendered text is published through updateScreen, and inputGuard is set so
 * that blocked waits wake up. Commands write keys through sendRaw and then wait on inputGuard, on
 * rows of the buffer that have changed, or on ExpectEngine patterns; a timeout raises
 * TimeoutException, a cancel raises StopException and a close raises FailureException. A stack of
 * ScreenState pages records where the client is as it moves between menus. Login answers the
 * server's prompts in turn until the main menu appears, then starts a keep-alive handler thread,
 * and close tears down the connection, the waits, the keep-alive thread and the executor.
 */
package com.evnelor.ptt.client;

import android.os.Handler;
import android.os.HandlerThread;

import com.evnelor.app.MoApplication;
import com.evnelor.log.AutoResetEvent;
import com.evnelor.log.BiCallback;
import com.evnelor.log.Callback;
import com.evnelor.log.ConditionalLogger;
import com.evnelor.log.Holder;
import com.evnelor.log.Logger;
import com.evnelor.log.ResettableLatch;
import com.evnelor.log.Stopwatch;
import com.evnelor.telnet.ClientConnection;
import com.evnelor.telnet.ClientWorker;
import com.evnelor.telnet.ExpectEngine;
import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.FailureException;
import com.evnelor.telnet.MessageListener;
import com.evnelor.telnet.StopException;
import com.evnelor.telnet.TerminalBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;
import lombok.SneakyThrows;

/**
 * Several threads touch these fields: the receive loop, the keep-alive handler thread and the
 * callers of commands. Only the feeding and reading of screenText is guarded, by textLock, and
 * connect, login and key commands are serialized by connectLock.
 */
public class PttClient
{
    /**
     * getInstance passes each newly built instance to this callback before returning it.
     */
    public static Callback clientListener;
    public boolean logoutOthers;
    static PttClient instance;
    /**
     * When true, the next getInstance call replaces the existing instance and carries its
     * closeListener over to the new one; getInstance clears the flag afterwards.
     */
    static boolean creating;
    public static boolean debugEnabled = false;

    /**
     * Source of clientId values. nextId is synchronized, so clients created at the same moment
     * still get distinct ids.
     */
    private static int clientCount = 0;

    public static String personalMailbox = "個人信箱";

    public static synchronized int nextId()
    {
        return clientCount++;
    }

    /**
     * Example: the first call finds instance null and builds client 0 with no closeListener. Once
     * creating is set, the next call builds client 1, copies client 0's closeListener to it, hands
     * it to clientListener and clears creating. The method is synchronized on the class, so only
     * one replacement happens for each request.
     */
    public static synchronized PttClient getInstance()
    {
        if (instance == null || creating) {
            boolean recreate = instance != null;
            BiCallback<LoginOption> preserve = recreate ? instance.closeListener : null;
            instance = new PttClient();
            if (recreate)
                instance.closeListener = preserve;
            if (clientListener != null)
                clientListener.accept(instance);
            creating = false;
        }
        return instance;
    }

    /**
     * The last rendered screen. updateScreen writes it and getScreen, detectPageType and the
     * lastLine callers read it.
     */
    String screenText;

    Pattern promptPattern;
    public int port;
    public int loginType;
    public String username;
    public String password;
    public boolean ctrlKeepAlive;
    public boolean retryLogin;
    public boolean ready;
    public boolean registerFailed;
    /**
     * Handler on keepAliveThread's looper; scheduleKeepAlive posts its delayed tasks here, and
     * stopKeepAlive clears it to null.
     */
    Handler keepAliveHandler;
    HandlerThread keepAliveThread;
    /**
     * Makes startKeepAlive idempotent. It also lets scheduleKeepAlive stop posting as soon as
     * stopKeepAlive clears it.
     */
    boolean keepAliveRunning;
    public BiCallback<PageTitle> screenListener;

    public BiCallback<LoginOption> closeListener;

    /**
     * A fresh connection, screen buffer and expect engine are built on every connect, so nothing
     * carries over from an earlier session.
     */
    ClientConnection connection;
    TerminalBuffer screen;
    ExpectEngine expectEngine;
    Stopwatch readTimer;
    /**
     * The page most recently removed by popPage. Any push clears it again.
     */
    ScreenState poppedPage;
    ClientWorker worker;

    Pattern bannerPattern;
    Pattern menuPattern;
    Pattern boardPattern;

    /**
     * Held by connect, login and the key commands, so their writes and the resets of state they do
     * never interleave.
     */
    protected final Object connectLock = new Object();
    /**
     * The receive loop holds this lock while it feeds, renders and publishes a screen, and
     * getScreen holds it while reading. A reader therefore never sees a screen that is only half
     * updated.
     */
    final Object textLock = new Object();
    /**
     * After a successful login the stack holds a LoginRequest with the Main page on top of it.
     * Later navigation pushes pages above Main and pops them back off.
     */
    Stack<ScreenState> pageStack = new Stack<ScreenState>();
    /**
     * beginCommand blocks on this gate before every command. cancelCurrentWork signals it, which
     * releases any command still waiting.
     */
    ResettableLatch waitGate = new ResettableLatch(true);

    /**
     * ^(?:●|>>|>)? 文章被選定時會出現●>或>>，沒有選定則空兩格<br>
     * (\d{1,6}|★\s) 文章 ID<br>
     * (.) 文章分類 m M b B N t T A<br>
     * ([X0-9\s]{1,2}|爆|--) 推文、噓文數，如果一般文章會有空兩格<br>
     * ([\s\d]{1,2}/\d{2}) 文章日期 如果是個位數會有兩格空白<br>
     * (.+?) 作者<br>
     * ([□轉ˇ鎖]|R:) 文章狀態
     * (.*?)\s* 文章標題 <br>
     */
    Pattern articleRowPattern = Pattern.compile(
            "^(?:●|>>|>)?\\s*(\\d{1,6}|★\\s)\\s(.)([X0-9\\s]{1,2}|爆|--)([\\s\\d]{1,2}/\\d{2})\\s(.+?)\\s+([□轉ˇ鎖]|R:)\\s(.*?)\\s*$",
            Pattern.MULTILINE);

    /**
     * ^(?:●|>>|>)? 文章被選定時會出現●>或>>，沒有選定則空兩格<br>
     * (\d{1,5}) 文章 ID<br>
     * (.) 文章分類 m M b B N t T A<br>
     * (\s+) 空白<br>
     * ([\s\d]{1,2}/\d{2}) 文章日期 如果是個位數會有兩格空白<br>
     * (.+?) 作者<br>
     * (轉|◇|R:) 文章狀態
     * (.*?)\s* 文章標題 <br>
     */
    Pattern articleRowPatternAlt = Pattern.compile(
            "^(?:●|>>|>)?\\s*(\\d{1,5})\\s(.)(\\s+)([\\s\\d]{1,2}/\\d{2})\\s(.+?)\\s+(轉|◇|R:)\\s(.*?)\\s*$",
            Pattern.MULTILINE);

    /**
     * 畫面更新時設定，送出指令前重設
     */
    AutoResetEvent inputGuard = new AutoResetEvent(false);

    /**
     * Free-form per-client values keyed by name.
     */
    protected HashMap<String, Object> extras = new HashMap<String, Object>();
    /**
     * Set by cancelCurrentWork; while it is set, checkCancelled throws StopException. connect,
     * sendKeyDelay and login clear it before they do their work.
     */
    boolean cancelled = false;
    boolean idle = true;

    /**
     * When popPage returns to a mail list while this is set, it marks that list as loading and
     * clears the flag.
     */
    boolean mailListPending = false;
    boolean manuallyClosed = false;
    /**
     * Selects a 1024-byte receive buffer instead of 4096 bytes, and the TerminalBuffer is given
     * the negation of this flag.
     */
    boolean compactMode = false;

    /**
     * Guards closeConnection, so its teardown runs only once for each connection.
     */
    protected boolean connected = false;
    protected boolean loggedIn = false;
    /**
     * Set by closeConnection. The receive loop stops at its next check of this flag and
     * checkClosed throws FailureException. connect clears it.
     */
    boolean closing = false;

    /**
     * Default wait in milliseconds for the screen-driven waits. raiseTimeout raises it on every
     * timeout.
     */
    public int timeout = 30000;
    private boolean paused = true;

    // Fields for log
    public boolean logEnabled = false;

    /**
     * Example: client 3 logs under the tag "PttClient#3".
     */
    protected String logTag()
    {
        return "PttClient#" + clientId;
    }

    /**
     * Zero means no command thread has been recorded yet. trackWorkerThread updates it only in
     * test builds.
     */
    long workerThreadId = 0;
    private boolean commandActive = false;
    /**
     * beginCommand fills this with the method name taken from index 3 of the current stack trace.
     */
    private String commandCaller = null;
    // Set while a command that must not appear in the log is being sent
    private boolean hideNextCommand = false;

    // Fields for stats
    Stopwatch sendTimer;
    /**
     * Restarted after each keep-alive send, so it measures the time since the last one.
     */
    Stopwatch keepAliveTimer;
    public int clientId;

    // Keys
    private static final int KEY_ENTER = 3;
    /**
     * These codes are keys into keyCodes, not characters; pressKey and keysToString look up the
     * bytes to send.
     */
    private static final int KEY_SPACE = 9;
    private static final int KEY_PAGE_UP = 10;
    private static final int KEY_PAGE_DOWN = 11;
    private static final int KEY_END = 12;
    private static final int KEY_HOME = 13;
    private static final int KEY_LEFT = 14;
    private static final int KEY_UP = 15;
    private static final int KEY_RIGHT = 16;
    private static final int KEY_DOWN = 17;
    private static final int KEY_0 = 20;
    private static final int KEY_9 = 29;
    /**
     * KEY_A to KEY_Z span the 26 codes 30 to 55, which the static block maps to the letters 'A' to
     * 'Z'.
     */
    private static final int KEY_A = 30;
    private static final int KEY_Z = 55;
    /**
     * When metaState equals this value, pressKeyWithEsc sends an ESC byte before the key's
     * sequence.
     */
    private static final int META_ESC = 8;

    /**
     * Maps a key code to the exact string written to the connection.
     */
    static final HashMap<Integer, String> keyCodes = new HashMap<Integer, String>();
    /**
     * Reverse map from escape sequence to a display name. It holds only the eight navigation keys
     * and is used by describeKeys.
     */
    static final HashMap<String, String> keyNames = new HashMap<String, String>();
    static
    {
        keyCodes.put(KEY_UP, "\u001B[A");
        keyCodes.put(KEY_DOWN, "\u001B[B");
        keyCodes.put(KEY_LEFT, "\u001B[D");
        keyCodes.put(KEY_RIGHT, "\u001B[C");
        keyCodes.put(KEY_PAGE_DOWN, "\u001B[6~");
        keyCodes.put(KEY_PAGE_UP, "\u001B[5~");
        keyCodes.put(KEY_HOME, "\u001B[1~");
        keyCodes.put(KEY_END, "\u001B[4~");
        keyCodes.put(KEY_SPACE, " ");
        keyCodes.put(KEY_ENTER, "\r\n");

        keyNames.put(keyCodes.get(KEY_UP), "Up");
        keyNames.put(keyCodes.get(KEY_DOWN), "Down");
        keyNames.put(keyCodes.get(KEY_LEFT), "Left");
        keyNames.put(keyCodes.get(KEY_RIGHT), "Right");
        keyNames.put(keyCodes.get(KEY_PAGE_DOWN), "PageDown");
        keyNames.put(keyCodes.get(KEY_PAGE_UP), "PageUp");
        keyNames.put(keyCodes.get(KEY_HOME), "Home");
        keyNames.put(keyCodes.get(KEY_END), "End");

        //
        // Fill letter keys
        //
        for (int i = KEY_A; i <= KEY_Z; i++) {
            // Example: i = 32 gives 'A' + 2, so key code 32 sends "C".
            keyCodes.put(i, Character.toString((char) ('A' + (i - KEY_A))));
        }
        //
        // Fill number keys
        //
        for (int i = KEY_0; i <= KEY_9; i++) {
            // Example: i = 27 gives '0' + 7, so key code 27 sends "7".
            keyCodes.put(i, Character.toString((char) ('0' + (i - KEY_0))));
        }
    }

    /**
     * Both stopwatches start at construction. sendTimer restarts on every screen update and
     * keepAliveTimer on every keep-alive.
     */
    public PttClient()
    {
        sendTimer = Stopwatch.startNew();
        keepAliveTimer = Stopwatch.startNew();
        clientId = nextId();
        Logger.debug(logTag(), "Client " + clientId + " created");
    }

    /**
     * Restarting sendTimer makes it measure the time since the last screen arrived. Setting
     * inputGuard wakes whatever waitForInput is blocked on it.
     */
    public void updateScreen(String text)
    {
        screenText = text;
        sendTimer.reset();
        sendTimer.start();
        inputGuard.set();
    }

    /**
     * Reading resets inputGuard, so the next waitForInput waits for a screen that arrives after
     * this read.
     */
    public String getScreen()
    {
        synchronized (textLock) {
            inputGuard.reset();
            return screenText;
        }
    }

    /**
     * Returns null when the stack is empty; currentPageType turns that case into Screen.None.
     */
    public ScreenState currentPage()
    {
        return pageStack.size() == 0 ? null : pageStack.peek();
    }

    public Screen currentPageType()
    {
        return currentPage() == null ? Screen.None : currentPage().screen;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        Logger.debug(logTag(), "finalized");
    }

    /**
     * 連線
     *
     * @param server 1: ptt.cc 2: ptt2.cc
     * @param port
     * @param secure
     */
    public void connect(int server, int port, boolean secure)
    {
        // Any server value other than 1 or 2 fails this Assert with an AssertionFailedError before
        // any state is touched.
        Assert.assertTrue(server == 1 || server == 2);
        // All session flags are reset under connectLock, so a command cannot run against a
        // half-reset client.
        synchronized (connectLock) {
            cancelled = false;
            idle = false;
            manuallyClosed = false;
            connected = false;
            loggedIn = false;
            // Clearing the text also sets inputGuard through updateScreen.
            updateScreen("");

            Logger.debug(logTag(), "Connect to server...");

            screen = new TerminalBuffer(!compactMode);
            expectEngine = new ExpectEngine(this);
            String hostname = (server == 1) ? "ptt.cc" : "ptt2.cc";
            connection = ClientConnection.create(secure);
            connection.open(hostname, port);
            // connected is set only after open returns, and closing is cleared with it so that the
            // receive loop is allowed to run.
            connected = true;
            closing = false;

            // Each connect starts one new named thread running a RefreshTask for this client.
            RefreshTask refreshTask = new RefreshTask(this);
            new Thread(refreshTask, "Mo PTT Screen Update Thread").start();

            // The port is recorded only after open has returned.
            this.port = port;
        }
    }

    /**
     * Creates the handler thread only once while keepAliveRunning is set. It posts nothing itself:
     * the first keep-alive is scheduled by the next write, through scheduleKeepAlive.
     */
    void startKeepAlive()
    {
        if (!keepAliveRunning) {
            keepAliveRunning = true;
            keepAliveThread = new HandlerThread("Mo PTT Keep-Alive Thread");
            keepAliveThread.start();
            keepAliveHandler = new Handler(keepAliveThread.getLooper());
        }
    }

    /**
     * 防踢，也可防止閒置
     */
    void sendKeepAlive()
    {
        // ignoreClosed is true here, which skips the closed and cancelled checks. resetReadPending
        // is false, so a command waiting for a screen update is not disturbed by the keep-alive
        // write.
        try {
            Logger.info(logTag(), "Send keep-alive command...");
            // With ctrlKeepAlive set, the key sent depends on the last line: when it starts with
            // the editing status text only Left is sent, otherwise a control character comes
            // before Left. Without ctrlKeepAlive a form feed is sent.
            if (ctrlKeepAlive) {
                if (lastLine(screenText).startsWith(" 編輯文章"))
                    sendRaw(keysToString(KEY_LEFT), true, false);
                else
                    sendRaw("\u0015" + keysToString(KEY_LEFT), true, false);
            } else
                sendRaw("\f", true, false);
            keepAliveTimer.reset();
            keepAliveTimer.start();
        } catch (Exception ex) {
        }
        // Send failures are swallowed above, so the next keep-alive is still scheduled as long as
        // the handler is running.
        scheduleKeepAlive();
    }

    /**
     * Each write drops any pending task and posts a new one 55000 ms later. A ReloadTask therefore
     * runs only after 55 seconds with no write; for example, writes at 0 s and 40 s leave a single
     * task due at 95 s.
     */
    void scheduleKeepAlive()
    {
        // stopKeepAlive may clear the handler on the receive thread meanwhile.
        Handler handler = keepAliveHandler;
        if (keepAliveRunning && handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new ReloadTask(this), 55000);
        }
    }

    /**
     * keepAliveRunning is cleared before the handler is emptied, so scheduleKeepAlive stops
     * posting new tasks. The thread is then quit.
     */
    void stopKeepAlive()
    {
        if (keepAliveHandler != null) {
            keepAliveRunning = false;
            keepAliveHandler.removeCallbacksAndMessages(null);
            keepAliveHandler = null;
            keepAliveThread.quit();
            keepAliveThread = null;
        }
    }

    /**
     * Loops until closing is set or a read returns 0, and renders each chunk of received bytes
     * into screenText.
     */
    void receiveLoop()
    {
        try {
            byte[] buffer = new byte[compactMode ? 1024 : 4096];
            // Matches a last line that begins with a star followed by letters or digits.
            Pattern waterballPattern = Pattern.compile("^★[A-Za-z0-9]+\\s.*?\\s+$");
            while (true) {
                if (closing)
                    break;
                try {
                    int read = connection.read(buffer, 0, buffer.length);
                    // A read of 0 is treated as a close by the peer. handleClosed runs
                    // closeConnection, which also sets closing.
                    if (read == 0) {
                        handleClosed();
                        Logger.debug(logTag(), "[Connection closed by peer.]");
                        break;
                    }
                    checkDebug();
                    // Feeding, rendering and publishing all happen under textLock, so getScreen
                    // sees either the old screen or the new one, never a mix.
                    synchronized (textLock) {
                        readTimer = Stopwatch.startNew();
                        try {
                            // Errors inside feed are swallowed, and the screen is still rendered
                            // from whatever state the buffer has reached.
                            screen.feed(buffer, 0, read);
                        } catch (Exception ex) {
                        }

                        // parseStart marks the end of feeding. parseTime then covers getText and
                        // the logging, and displayTime covers updateScreen.
                        long parseStart = readTimer.getElapsedMillis();
                        String currentScreen = screen.getText();
                        ConditionalLogger.debug(true, logTag(), currentScreen);
                        ConditionalLogger.info(true, logTag(), ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

                        long parseTime = readTimer.getElapsedMillis() - parseStart;
                        updateScreen(currentScreen);
                        long displayTime = readTimer.getElapsedMillis() - parseStart - parseTime;

                        // A reply is sent only when the bell rang and the last line matches the
                        // pattern. The reply goes through sendKeys, which resets inputGuard, so
                        // waiters keep waiting for the screen that follows it. bellRang is cleared
                        // only in this case.
                        if (screen.bellRang && waterballPattern.matcher(lastLine(screenText)).find()) {
                            Logger.debug(logTag(), "Receive water ball");
                            sendKeys("\003", true);
                            screen.bellRang = false;
                        }
                    }
                    // The listener is called outside textLock with a new PageTitle built from the
                    // current screenText.
                    if (screenListener != null)
                        screenListener.accept(this, new PageTitle(this, screenText));
                } catch (Exception ex) {
                    // An exception from a single read is logged and the loop continues, unless
                    // closing has been set in the meantime.
                    Logger.error(logTag(), ex.getMessage(), ex);
                    if (closing)
                        break;
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag(), ex.getMessage(), ex);
        }
        Logger.debug(logTag(), "Printer end");
    }

    private void handleClosed()
    {
        closeConnection(false, true);
    }

    /**
     * manual is passed on to the LoginOption that closeListener receives.
     */
    public void close(boolean manual)
    {
        closeConnection(manual, true);
    }

    /**
     * Teardown runs only when the client is still connected, so a second call skips it. The
     * patterns at the end are cleared in every case.
     */
    private void closeConnection(boolean manual, boolean notify)
    {
        if (connected) {
            manuallyClosed = manual;

            loggedIn = false;
            connected = false;
            closing = true;

            // Stop receive
            connection.disconnect();
            // Cancelling after disconnecting releases any command blocked on inputGuard, waitGate
            // or the expect engine.
            cancelCurrentWork();

            // Stop keep alive
            stopKeepAlive();
            // The worker executor tied to this client is shut down together with the keep-alive
            // thread.
            ClientWorker.closeExecutor(this);
            if (manual)
                Logger.debug(logTag(), "===================Client " + clientId + " is manually closed===================");
            else
                Logger.debug(logTag(), "===================Client " + clientId + " is closed===================");
            // closeListener is told only when notify is set and this client is the shared
            // instance. getInstance can itself build a new instance here when none exists or
            // creating is set, and the comparison then fails.
            if (closeListener != null && notify)
                if (this == PttClient.getInstance()) {
                    LoginOption option = new LoginOption(this, manual);
                    closeListener.accept(this, option);
                }
        }
        // The learned patterns are cleared even when the client was already disconnected.
        promptPattern = null;
        boardPattern = null;
        menuPattern = null;
        bannerPattern = null;
    }

    /**
     * Cancel all current running operations.
     */
    public void cancelCurrentWork()
    {
        Logger.debug(logTag(), "Cancelling current work...");
        // cancelled is set before the waits are released, so the next checkCancelled a released
        // thread reaches throws StopException.
        cancelled = true;
        inputGuard.set();
        waitGate.signal();

        // Cancel send commands and waits for input
        if (expectEngine != null)
            expectEngine.cancelAll();
        if (worker != null)
            worker.cancelAsync(false);
    }

    @SneakyThrows
    public void checkCancelled()
    {
        if (cancelled)
            throw new StopException();
    }

    /**
     * Throws FailureException once closeConnection has started.
     */
    public void checkClosed()
    {
        if (closing)
            throw new FailureException();
    }

    /**
     * In test builds, logs any expect requests still pending from an earlier command before this
     * one starts.
     */
    private void beginCommand()
    {
        trackWorkerThread();
        if (MoApplication.getInstance().isTestVersion() && expectEngine != null && expectEngine.getRequestCount() > 0) {
            Logger.warn(logTag(), "Wait count is non-zero");
            Logger.warn(logTag(), "======================");
            for (ExpectRequest r : expectEngine.getRequests())
                Logger.warn(logTag(), r.pattern);
            Logger.warn(logTag(), "======================");
        }
        // Blocks until waitGate lets commands through; cancelCurrentWork releases it.
        waitForGoBack();
        if (commandActive) {
        }
        commandActive = true;
        // Index 3 of the stack trace is stored as the caller's method name for this command.
        commandCaller = Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    private void endCommand()
    {
        commandActive = false;
    }

    /**
     * await(0) only probes the gate, so the log lines appear only when the real await below is
     * going to block.
     */
    private void waitForGoBack()
    {
        boolean wait = false;
        if (MoApplication.getInstance().isTestVersion() && !waitGate.await(0)) {
            wait = true;
            Logger.debug(logTag(), "Wait for go back");
        }
        waitGate.await();
        if (MoApplication.getInstance().isTestVersion() && wait)
            Logger.debug(logTag(), "Wait go back done");
    }

    /**
     * Only registers an asynchronous pattern listener with the expect engine and writes nothing.
     * The closed and cancelled checks run both before and after registering.
     */
    public void sendWithCallback(String expectation, MessageListener listener)
    {
        checkClosed();
        checkCancelled();
        expectEngine.expectAsync(expectation, listener);
        checkClosed();
        checkCancelled();
    }

    /**
     * login calls this with 0 right after loading the engine's buffer with the current screen, and
     * with the full timeout when it waits for the next prompt.
     */
    public ExpectRequest waitFor(String expectation, int timeout)
    {
        checkClosed();
        checkCancelled();
        ExpectRequest result = expectEngine.expectAndWait(expectation, timeout);
        checkClosed();
        checkCancelled();
        return result;
    }

    @SneakyThrows
    private void raiseTimeout()
    {
        // Each timeout raises the timeout by half, and the larger value stays for later commands:
        // 30000 becomes 45000, then 67500. The int cast saturates, so after about 28 timeouts it
        // stays at Integer.MAX_VALUE, which waitForChanges treats as having no overall
        // deadline.
        timeout = (int) (timeout * 1.5);
        throw new TimeoutException();
    }

    /**
     * Appends CRLF to the command. inputGuard is reset before writing, so a following wait sees
     * only updates that arrive after this command.
     */
    void sendLine(String command)
    {
        inputGuard.reset();
        try {
            checkClosed();
            checkCancelled();
            ConditionalLogger.info(true, logTag(), "Send command: " + describeKeys(command + "\r\n"));
            connection.write(command + "\r\n");
            connection.flush();
            // Any successful write pushes the next keep-alive 55 seconds further out.
            scheduleKeepAlive();
        } catch (IOException ex) {
            Logger.error(logTag(), ex.getMessage(), ex);
            Logger.error(logTag(), "Write to server failed... close connection");
            // A failed write closes the connection and reports FailureException to the caller.
            handleClosed();
            throw new FailureException();
        }
    }

    /**
     * Goes through the closed and cancelled checks and resets inputGuard before writing.
     */
    void sendText(String command)
    {
        sendKeys(command, false);
    }

    private void sendKeys(String command, boolean ignoreClosed)
    {
        sendRaw(command, ignoreClosed, true);
    }

    private void sendRaw(String command, boolean ignoreClosed, boolean resetReadPending)
    {
        if (resetReadPending)
            inputGuard.reset();
        try {
            if (!ignoreClosed) {
                checkClosed();
                checkCancelled();
            }
            // hideNextCommand applies only to the very next sendRaw and is cleared right after it.
            // In builds other than test builds, describeKeys returns null.
            ConditionalLogger.info(true, logTag(), "Send command: " + (hideNextCommand ? "(hidden)" : describeKeys(command)));
            hideNextCommand = false;
            connection.write(command);
            connection.flush();
            scheduleKeepAlive();
        } catch (IOException ex) {
            Logger.error(logTag(), ex.getMessage(), ex);
            Logger.error(logTag(), "Write to server failed... close connection");
            handleClosed();
            throw new FailureException();
        }
    }

    private void pressKey(int keyCode)
    {
        pressKeyDelay(keyCode, 0);
    }

    private void pressKeyDelay(int keyCode, int delay)
    {
        pressKeyWithEsc(keyCode, 0, delay);
    }

    private void pressKeyWithEsc(int keyCode, int metaState, int delay)
    {
        inputGuard.reset();
        // Example: KEY_UP with META_ESC writes ESC followed by the Up sequence.
        sendText((metaState == META_ESC ? "\u001B" : "") + keyCodes.get(keyCode));
        // A nonzero delay makes the calling thread sleep after the write, and an interrupt simply
        // ends the sleep early.
        if (delay != 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Example: keysToString(KEY_LEFT, KEY_END) returns the Left sequence followed by the End
     * sequence.
     */
    private String keysToString(int... keyCodes)
    {
        String result = "";
        for (int keyCode : keyCodes)
            result += PttClient.keyCodes.get(keyCode);
        return result;
    }

    /**
     * Turns keys into readable text for the logs, for example "(Left)", "^B" or "(Enter)".
     */
    private String describeKeys(String keys)
    {
        if (!MoApplication.getInstance().isTestVersion())
            return null;
        // Matches the four arrow sequences and the Home, End, PageUp and PageDown sequences listed
        // in keyCodes.
        Pattern pattern = Pattern.compile("(\u001B\\[(?:[ABCD]|[1456]~))");
        char[] chars = keys.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            int ch = chars[i];
            String symbol = "" + (char) ch;
            // LF prints as "(Enter)" and CR is dropped, so a "\r\n" pair shows once. Any other
            // code from 1 to 26 prints as a caret letter, for example 2 becomes "^B".
            if (ch == 10)
                symbol = "(Enter)";
            else if (ch == 13)
                continue;
            else if (ch >= 1 && ch <= 26)
                symbol = "^" + (char) ('A' + (ch - 1));
            else if (ch == 27) {
                boolean success = false;
                // find may succeed further along the string, so start() == 0 is checked to make
                // sure the sequence begins at this ESC.
                Matcher matcher = pattern.matcher(keys.substring(i));
                if (matcher.find()) {
                    if (matcher.start() == 0 && keyNames.containsKey(matcher.group(1))) {
                        success = true;
                        symbol = "(" + keyNames.get(matcher.group(1)) + ")";
                        // Example: at the ESC of the Left sequence the group has length 3, so i
                        // advances by 2 here and the loop's i++ moves past the final character.
                        i += matcher.group(1).length() - 1;
                    }
                }
                if (!success)
                    symbol = "(ESC)";
            }
            builder.append(symbol);
        }
        return builder.toString();
    }

    /**
     * Waits once for a screen update, using the current value of timeout.
     */
    private void waitForTimeout()
    {
        waitForInput(timeout);
    }

    /**
     * Checks for cancellation before waiting. If inputGuard is not set within timeout ms,
     * raiseTimeout raises the timeout and throws. checkClosed afterwards turns a wakeup caused by
     * closing into FailureException.
     */
    private void waitForInput(int timeout)
    {
        checkCancelled();
        if (!inputGuard.waitOne(timeout))
            raiseTimeout();
        checkClosed();
    }

    private void waitUntilRowDefault(int row)
    {
        waitUntilRow(row, timeout);
    }

    private void waitUntilRow(int row, int timeout)
    {
        waitForChanges(-1, row, -1, -1, timeout);
    }

    private void waitForChangedRows(int startRow, int endRow)
    {
        waitForChanges(startRow, endRow, -1, -1, timeout);
    }

    /**
     * Waits until the changed rows cover row 1 through the last row, then takes the changed text
     * from the buffer.
     */
    private void goToLastLine()
    {
        waitForChangedRows(1, screen.rowCount - 1);
        screen.getChangedText();
    }

    private void waitForChanges(int startRow, int endRow, int startCol, int endCol, int timeout)
    {
        // startTracking must have been called first, as goBackTo does before sending its key.
        // Otherwise this throws.
        if (screen.isTracking()) {
            Stopwatch watch = Stopwatch.startNew();
            // A bound of -1 is ignored. The loop keeps going while the changed region starts below
            // startRow or ends above endRow, and likewise for the columns. Example:
            // waitUntilRow(22) loops until getDirtyEndRow() reaches 22.
            while ((startRow != -1 && screen.getDirtyStartRow() > startRow)
                    || (endRow != -1 && screen.getDirtyEndRow() < endRow)
                    || (startCol != -1 && screen.getDirtyStartCol() > startCol)
                    || (endCol != -1 && screen.getDirtyEndCol() < endCol)) {
                // Each waitForInput has its own timeout, so the overall elapsed time is checked
                // here as well.
                if ((watch.getElapsedMillis() > timeout) &&
                        (timeout != Integer.MAX_VALUE))
                    raiseTimeout();
                waitForInput(timeout);
            }
        } else
            throw new IllegalStateException("Must begin record changed text first");
    }

    /**
     * Before a Recent page is pushed, the client navigates to Main. If that fails, the connection
     * is closed, but the page is still pushed.
     */
    public void pushPage(ScreenState page)
    {
        if (page.screen == Screen.Recent && currentPageType() != Screen.Main) {
            try {
                goToPage(Screen.Main);
            } catch (Exception e) {
                Logger.error(logTag(), e.getMessage(), e);
                handleClosed();
            }
        }
        // Any push clears poppedPage.
        poppedPage = null;
        ScreenState prev = (pageStack.size() > 0) ? pageStack.peek() : null;
        pageStack.push(page);
        Logger.debug(logTag(), "[Push] Current page: " + page.toString());
        if (prev != null)
            Logger.debug(logTag(), "[Push] Prev page: " + prev.toString());
    }

    public void pushPageType(Screen page)
    {
        poppedPage = null;
        pageStack.push(new ScreenState(page));
        Logger.debug(logTag(), "[Push] Current page: " + currentPage().toString());
    }

    public ScreenState popPage()
    {
        Screen type = currentPageType();
        // Main and None are never popped. The popped page is kept in poppedPage and returned;
        // otherwise the current page comes back unchanged.
        if (type != Screen.Main && type != Screen.None) {
            poppedPage = pageStack.pop();
            Logger.debug(logTag(), "[Pop] Current page: " + currentPage().toString());
            if (poppedPage != null)
                Logger.debug(logTag(), "[Pop] Prev page: " + poppedPage.toString());
            // When the page now on top is a mail list and mailListPending is set, that list is
            // marked as loading and the flag is consumed.
            if (currentPage().screen == Screen.MailList && mailListPending) {
                mailListPending = false;
                ((ListState) currentPage()).loading = true;
            }
            return poppedPage;
        }
        return currentPage();
    }

    /**
     * Compares characters 1 to 4 of the screen, the four after the first column, with the known
     * menu titles. Text shorter than 5 characters, or no match, gives None. Reading the screen
     * through getScreen also resets inputGuard.
     */
    public Screen detectPageType()
    {
        String content = getScreen();
        if (content != null && content.length() >= 5) {
            String word = content.substring(1, 5);
            if (word.equals("主功能表"))
                return Screen.Main;
            else if (word.equals("分類看板"))
                return Screen.Class;
            else if (word.equals("看板列表"))
                return Screen.BoardList;
            else if (word.equals("精華文章"))
                return Screen.Marrow;
            else if (word.equals("郵件選單"))
                return Screen.MailList;
            else if (word.equals("電子郵件"))
                return Screen.MailMenu;
        }
        return Screen.None;
    }

    //--------------------------------------
    //------		Core commands		------
    //--------------------------------------

    public void sendKeyCode(int keyCode)
    {
        // Same as sendKeyDelay with no delay.
        sendKeyDelay(keyCode, 0);
    }

    /**
     * Clears cancelled under connectLock, so an earlier cancel does not abort this key press.
     */
    public void sendKeyDelay(int keyCode, int delay)
    {
        beginCommand();
        try {
            synchronized (connectLock) {
                cancelled = false;
                pressKeyDelay(keyCode, delay);
            }
        } finally {
            endCommand();
        }
    }

    /**
     * Pops the current page, then sends the key that leaves the old page for the one now on top.
     */
    private void goBack(boolean wait)
    {
        ScreenState old = popPage();
        ScreenState page = currentPage();
        goBackTo(wait, old, page);
    }

    private void goBackTo(boolean wait, ScreenState old, ScreenState page)
    {
        ConditionalLogger.debug(true, logTag(), "Go back...");

        // Tracking starts before any key is sent, so the waits below can measure which rows this
        // key changes.
        screen.startTracking();
        Screen target = page.screen;
        // When returning to Recent or AllBoardSearch nothing is sent, unless the page being left
        // is a plain ListState mail list. Leaving such a list sends "q" followed by Left.
        if (target == Screen.Recent || target == Screen.AllBoardSearch ||
                (old.screen == Screen.MailList && old.getClass() == ListState.class)) {
            if (old.screen == Screen.MailList && old.getClass() == ListState.class)
                sendText("q" + keysToString(KEY_LEFT));
        } else if (old instanceof PostState && page instanceof ListState && ((ListState) page).cursor == -1)
            sendText(keysToString(KEY_LEFT, KEY_END));
        else
            pressKey(KEY_LEFT);

        if (wait) {
            // Entering the mail menu from another screen waits until the changed rows reach
            // rowCount - 2.
            if (target == Screen.MailMenu) {
                if (old.screen != Screen.MailMenu) {
                    waitUntilRowDefault(screen.rowCount - 2);
                    screen.getChangedText();
                }
                logLastScreen();
            } else if (target == Screen.Main) { // Return to main page
                if (old.screen != Screen.Main && old.screen != Screen.Recent) {
                    logLastScreen();
                    if (old.screen == Screen.MailList) {
                        // loginType 1 waits for rowCount - 2 and other types for rowCount - 3. If
                        // the saved-mail prompt then shows, Up is sent through sendKeyCode, which
                        // means beginCommand and connectLock, and the wait extends to the last
                        // row.
                        waitUntilRowDefault(loginType == 1 ? screen.rowCount - 2 : screen.rowCount - 3);
                        if (Pattern.compile("^\\s◆\\s您保存信件數目", Pattern.MULTILINE).matcher(getScreen()).find()) {
                            sendKeyCode(KEY_UP);
                            waitUntilRowDefault(screen.rowCount - 1);
                        }
                        screen.getChangedText();
                    } else
                        goToLastLine();
                }
                logLastScreen();
            } else
                waitForTimeout();
        }
    }

    /**
     * @param type            1 for ptt.cc or 2 for ptt2.cc
     * @param userName        user name
     * @param password        password
     * @param logoutOtherConn log out the other connections where possible
     * @param listener        asks whether to log out the other connections, and hears of a failed registration
     * @return null on success, else the error message
     */
    public final String login(int type, String userName, String password, Holder<Boolean> logoutOtherConn, ChatSettingsClickListener listener)
    {
        // Login runs under connectLock with cancelled cleared, and is bracketed by beginCommand
        // and endCommand like the other commands.
        beginCommand();
        try {
            synchronized (connectLock) {
                cancelled = false;
                return doLogin(type, userName, password, logoutOtherConn, listener);
            }
        } finally {
            endCommand();
        }
    }

    /**
     * @param type            1 for ptt.cc or 2 for ptt2.cc
     * @param userName        user name
     * @param password        password
     * @param logoutOtherConn log out the other connections where possible
     * @return null on success, else the error message
     */
    protected String doLogin(int type, String userName, String password, Holder<Boolean> logoutOtherConn, ChatSettingsClickListener listener)
    {
        // A client that is already logged in returns success at once and sends nothing.
        if (loggedIn)
            return null;
        Logger.debug(logTag(), "Login...");

        final LoginState state = new LoginState(this);
        // A Holder whose value is null counts as false.
        if (logoutOtherConn.value != null && logoutOtherConn.value) {
            logoutOthers = true;
        } else
            logoutOthers = false;
        // ctrlKeepAlive starts as true for each login and may be cleared below, by a failed
        // registration or by the menu check after login.
        ctrlKeepAlive = true;
        retryLogin = false;
        // Every entry in this list is removed from the expect engine in finally.
        List<String> pendingList = new ArrayList<String>();
        // break overloaded jumps to the final return of the overload message; the finally block
        // still runs first.
        overloaded:
        {
            try {
                LogoutOthersTask logoutTask = new LogoutOthersTask(this, state, logoutOtherConn);
                RunOnSuccessListener afterLogin = new RunOnSuccessListener(this, logoutTask);
                // The engine's buffer is loaded with the current screen, so the two probes below
                // look at text that is already showing.
                expectEngine.setBuffer(getScreen());
                // The username and password exchange runs only when neither the duplicate-login
                // prompt nor the continue prompt is already on screen. Otherwise it is skipped and
                // only the later listeners are registered.
                if (!waitFor("您想刪除其他重複登入的連線嗎", 0).getMatched() &&
                        !waitFor("按任意鍵繼續", 0).getMatched()) {
                    // This should be the first time
                    sendWithCallback("系統過載, 請稍後再來", new MarkDoneListener(this, state));
                    // If the username prompt does not appear in time and the overload listener has
                    // set state.overloaded, login ends with the overload message; otherwise it
                    // times out.
                    if (!waitFor("guest.+new(?>[^:]+):(?>\\s)", timeout).getMatched()) {
                        if (state.overloaded)
                            break overloaded;
                        raiseTimeout();
                    }
                    Logger.debug(logTag(), "Login - Enter username and password...");
                    sendText(userName + "\r\n");
                    // The first group matches the secure-only notice and the second the password
                    // prompt. group() returns the whole match, which is compared with the notice
                    // text.
                    ExpectRequest result = waitFor("(只能使用安全連線)|(您的密碼:\\s*)", timeout);
                    if (!result.getMatched())
                        raiseTimeout();
                    if (result.matcher.group().equals("只能使用安全連線")) {
                        Logger.debug(logTag(), "Login - Cannot login with unsecure connection");
                        return "此帳號已設定為只能使用安全連線登入，請至設定畫面開始\"使用安全連線\"";
                    }
                    // The password line is logged as "(hidden)" instead of its keys.
                    hideNextCommand = true;
                    sendText(password + "\r\n");
                    // The pattern for a wrong password depends on the login type, and finally
                    // removes it using the same type.
                    sendWithCallback(type == 1 ? "密碼不對或無此帳號|密碼不對喔！" : "密碼不對喔！", new EndBusyListener(this, state));
                    sendWithCallback("請重新輸入。", new EndBusyRetryListener(this, state));
                    sendWithCallback("密碼正確！", new StartBusyListener(this, state));
                    // afterLogin wraps logoutTask, so the duplicate-login prompt can lead into
                    // logging out the other sessions.
                    sendWithCallback("您想刪除其他重複登入的連線嗎", afterLogin);
                }
                sendWithCallback("請勿頻繁登入", new ConfirmListener(this));
                sendWithCallback("登入太頻繁", new TooFrequentListener(this, state));
                sendWithCallback("按任意鍵繼續", new AnyKeyListener(this, state));

                Logger.debug(logTag(), "Login - Wait for password validating");
                // Waits up to timeout for state.latch. Afterwards state.ready tells a valid
                // password from a wrong one.
                if (!state.latch.await(timeout))
                    raiseTimeout();
                Logger.debug(logTag(), "Login - Password validated");
                if (!state.ready)
                    return "密碼不對喔！請檢查帳號及密碼大小寫有無輸入錯誤。";

                // Remove unecessary listeners
                expectEngine.removeRequest("系統過載, 請稍後再來");
                expectEngine.removeRequest(type == 1 ? "密碼不對或無此帳號|密碼不對喔！" : "密碼不對喔！");
                expectEngine.removeRequest("請重新輸入。");

                // Continue to read dialog
                for (int i = 0; i < 2; i++) {
                    // At most two rounds. Example: round 1 sees logoutOthers, resets the trigger,
                    // asks the listener and runs logoutTask; round 2 sees waitingKey and leaves
                    // the loop. If the trigger is not set in time, any errorMessage is returned,
                    // and an unset latch raises a timeout.
                    if (!state.trigger.await(timeout)) {
                        // Is there some messages?
                        if (state.errorMessage != null)
                            return state.errorMessage;
                        if (!state.latch.await(0))
                            raiseTimeout();
                    }
                    if (state.blocked) {
                        return state.errorMessage;
                    } else if (state.logoutOthers) {
                        state.trigger.reset();
                        state.logoutOthers = false;
                        logoutOtherConn.value = listener.confirmLogoutOthers();
                        logoutTask.run();
                    } else if (state.waitingKey) {
                        Logger.debug(logTag(), "Login - Press key to continue");
                        break;
                    }
                }
                // Press key to continue
                sendText(" ");

                // Continue to other handlers
                sendWithCallback("您要刪除以上錯誤嘗試的記錄嗎", new DeleteErrorsListener(this, state));
                // These listeners stay registered during the wait loop below and are removed in
                // finally.
                sendWithCallback("您有一篇文章尚未完成，", new UnsavedPostListener(this, state));
                sendWithCallback("^是否要顯示「壽星」於使用者名單上？", new BirthdayListener(this, state));
                sendWithCallback("個新看板，確定要加入我的最愛嗎？", new AddBoardListener(this, state));
                sendWithCallback("^您確定要填寫註冊單嗎", new FillRegisterListener(this, state));
                sendWithCallback("^請輸入您的認證碼。", new ValidationCodeListener(this, state));

                // Wait for login progress done
                while (detectPageType() != Screen.Main) {
                    // Each round inspects the last line under state.lock, answers any known
                    // prompt, then waits outside the lock for the next screen update.
                    synchronized (state.lock) {
                        String line = lastLine(screenText);
                        // Matches the pager footer with its page number and percentage, or the
                        // continue prompt. Left leaves the pager.
                        if (Pattern.compile("^\\s\\s瀏覽\\s第\\s(\\d+)(?:/(\\d+))?\\s頁\\s\\(\\s*(\\d+)%\\)\\s\\s(?:目前顯示:\\s第\\s(\\d+)~(\\d+)\\s行|▲此頁內容會依閱讀者不同).*離開\\s+$|按任意鍵繼續").matcher(line).find()) {
                            // Is in preview page, press arrow key to continue
                            pressKey(KEY_LEFT);
                            // The same line is tested again, so a second Left is sent only when it
                            // also shows the saved-mail notice.
                            if (Pattern.compile("^\\s◆\\s您保存信件數目").matcher(line).find())
                                pressKey(KEY_LEFT);
                        } else if (line.startsWith(" 鴻雁往返 ")) {
                            pressKey(KEY_LEFT);
                        } else if (line.startsWith("請輸入 y ")) {
                            // When registration has failed, keep-alive falls back to form feeds,
                            // registerFailed is set and the listener is told. "y" is sent in
                            // either case.
                            if (screenText.contains("註冊失敗") && listener != null) {
                                this.ctrlKeepAlive = false;
                                this.registerFailed = true;
                                listener.onRegisterFailed();
                            }
                            sendLine("y");
                        }
                        Logger.warn(logTag(), "Have not enter main page, wait...");
                        // Else wait...
                    }
                    // Each wait can time out, which raises timeout and ends the login with
                    // TimeoutException.
                    waitForTimeout();
                }

                // Waits up to 2 seconds for the menu to finish drawing. If one menu section is
                // shown without the other, ctrlKeepAlive is turned off, so keep-alive sends form
                // feeds instead.
                if (ctrlKeepAlive) {
                    waitFor("離開，再見", 2000);
                    if (screenText.contains("個人設定區") &&
                            !screenText.contains("休閒聊天區")) {
                        this.ctrlKeepAlive = false;
                    }
                }
                loggedIn = true;
                // The LoginRequest is pushed below Main, and Main is never popped, so the login
                // record stays at the bottom of the stack.
                pushPage(new LoginRequest(type, port, userName, password, connection.isConnected()));
                pushPageType(Screen.Main);
                expectEngine.removeRequest("^您確定要填寫註冊單嗎");
                loginType = type;
                username = userName;
                this.password = password;
                // Starts the keep-alive thread only after the login has succeeded.
                startKeepAlive();
                Logger.debug(logTag(), "Login - Success");
                return null;
            } catch (Exception ex) {
                Logger.error(logTag(), ex.getMessage(), ex);
                throw ex;
            } finally {
                // Every pattern login may have registered is removed, whatever the outcome;
                // removing one that is already gone is repeated here as well.
                expectEngine.removeRequest("系統過載, 請稍後再來");
                expectEngine.removeRequest(type == 1 ? "密碼不對或無此帳號|密碼不對喔！" : "密碼不對喔！");
                expectEngine.removeRequest("請重新輸入。");
                expectEngine.removeRequest("您想刪除其他重複登入的連線嗎");
                expectEngine.removeRequest("請勿頻繁登入");
                expectEngine.removeRequest("登入太頻繁");
                expectEngine.removeRequest("您要刪除以上錯誤嘗試的記錄嗎");
                expectEngine.removeRequest("密碼正確！");
                expectEngine.removeRequest("^請輸入您的認證碼。");
                expectEngine.removeRequest("^是否要顯示「壽星」於使用者名單上？");
                expectEngine.removeRequest("^您確定要填寫註冊單嗎");
                expectEngine.removeRequest("個新看板，確定要加入我的最愛嗎？");
                expectEngine.removeRequest("按任意鍵繼續");
                expectEngine.removeRequest("您有一篇文章尚未完成，");
                for (String request : pendingList)
                    expectEngine.removeRequest(request);
            }
        }

        // Reached only through break overloaded.
        return "系統過載了！！請稍後再來";
    }

    /**
     * Show specific page
     *
     * @param pageType
     */
    protected void goToPage(Screen pageType)
    {
        goToPageWait(pageType, false);
    }

    /**
     * Show specific page
     *
     * @param pageType
     * @param wait
     */
    private void goToPageWait(Screen pageType, boolean wait)
    {
        // Throws FailureException while the client is not logged in.
        if (!loggedIn) {
            throw new FailureException();
        }
        switch (pageType) {
            case Main:
                // For Main, pages are first popped with goBack(false), which sends keys without
                // waiting. Then Left is pressed and one screen update awaited per round until
                // detectPageType sees Main; the mail menu with the saved-mail line raises a
                // timeout instead. Other page types do nothing.
                while (currentPageType() != Screen.Main)
                    goBack(false);
                for (; ; ) {
                    Screen page = detectPageType();

                    if (page == Screen.Main) {
                        return;
                    } else if (page == Screen.MailMenu && lastLine(screenText).contains("您保存信件數目")) {
                        raiseTimeout();
                    }
                    pressKey(KEY_LEFT);
                    waitForTimeout();
                }
            default:
                break;
        }
    }

    /**
     * Example: for "ab\ncd  \n" the index backs up over the trailing whitespace to 'd'. The last
     * newline before it is at 2, so the result is "cd  \n", trailing whitespace included. Empty or
     * all-whitespace text gives "".
     */
    private static String lastLine(String text)
    {
        int index = text.length() - 1;
        while (index >= 0 && text.charAt(index) <= ' ')
            index--;
        if (index < 0)
            return "";

        return text.substring(text.substring(0, index + 1).lastIndexOf(10) + 1);
    }

    private void logLastScreen()
    {
        logScreenIf(false);
    }

    /**
     * When condition holds, logs the first line of screenText.
     */
    private void logScreenIf(boolean condition)
    {
        if (condition)
            Logger.debug(logTag(), screenText.substring(0, screenText.indexOf("\n")));
    }

    private void checkDebug()
    {
        if (MoApplication.getInstance().isTestVersion()) {
        }
    }

    /**
     * Test builds only. It warns when a command runs on a different thread from the previous
     * command, then records the current thread.
     */
    private void trackWorkerThread()
    {
        if (MoApplication.getInstance().isTestVersion()) {
            long workerThreadId = Thread.currentThread().getId();
            if (this.workerThreadId != 0 && this.workerThreadId != workerThreadId)
                Logger.warn(logTag(), "Worker thread changed." + " from " + this.workerThreadId + " to " + workerThreadId);
            this.workerThreadId = workerThreadId;
        }
    }
}
