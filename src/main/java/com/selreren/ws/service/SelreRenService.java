/*
 * Runs an accessibility service that watches supported host chat apps, shows a floating button
 * over their chat screens and, on a tap, a full-screen overlay that mirrors the visible messages
 * with their translations. Events arrive in onAccessibilityEvent. Window and focus changes decide
 * whether the button appears, while content and scroll changes in the host's chat list schedule a
 * throttled REFRESH_RV on the handler. showChat picks an IHelper for the active window's package,
 * stores it in searcher, and rebuilds msgs, the list the adapter reads directly. Sending
 * translates the typed text; the handler then pastes it into the host's input node, clicks the
 * host's send node and records the result in sendMsg. All overlay views are added and removed
 * through the WindowManager, and goLogin keeps the chat view from being added after a token
 * failure until showFab resets it.
 */
package com.selreren.ws.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreren.ws.SelreRenLoginActivity;
import com.selreren.ws.R;
import com.selreren.ws.bean.TextMsgInfo;
import com.selreren.ws.receiver.HomeBroadCastReceiver;
import com.selreren.ws.seacher.HelperFactory;
import com.selreren.ws.seacher.IHelper;
import com.selreren.ws.utils.HttpUtil;
import com.selreren.ws.utils.LogUtil;
import com.selreren.ws.utils.SelreRenConfig;
import com.selreren.ws.utils.Translator;

import java.util.ArrayList;
import java.util.List;

public class SelreRenService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy, so isStart reports whether the system
     * currently has this service connected.
     */
    public static SelreRenService service;
    /**
     * Registered in onCreate and unregistered in onDestroy; it receives this service in its
     * constructor.
     */
    private HomeBroadCastReceiver receiver;


    private View fab;
    private View chatView;
    private ConstraintLayout top;
    private ConstraintLayout constraintLayout;
    private EditText etInputMsg;
    private ImageView ivSend;
    private ProgressBar msgProgress;
    private ProgressBar pbChatLayout;
    private ConstraintLayout toolbarLayout;
    private ImageView ivBack;
    private ImageView ivMore;
    private View ivCallPhone;
    private View ivCallVideo;
    private TextView tvUserName;
    private TextView tvStatue;
    private RecyclerView rvChat;
    private TextView tvTip;
    private Context context;
    private IHelper searcher;
    /**
     * Shared list backing the adapter. showChat and REFRESH_RV replace its contents in place and
     * never reassign the field, because the Adapter and every Holder keep this same list
     * reference.
     */
    List<TextMsgInfo> msgs = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private Adapter adapter;
    private int screenWidth;
    private FrameLayout frameNative;
    private float density;
    private String TAG = "CatService";
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * every delayed step below runs on that thread.
     */
    private Handler handler = new MyHandler();
    /**
     * Set by goToLogin and cleared by showFab. While it is true, showChat does not add the chat
     * overlay and further goToLogin calls do nothing.
     */
    private boolean goLogin = false;
    private boolean isGroupChat = false;
    /**
     * Time in milliseconds of the last refresh that was scheduled right away. It keeps list
     * refreshes about 500 ms apart.
     */
    private long refreshRvLastTime = 0;
    /**
     * Holds the latest message pasted into the host: msg is the pasted text and translatedMsg is
     * the second element of the PASTE_SEND array. getCurrScreenMsg matches screen text against it.
     */
    TextMsgInfo sendMsg = null;

    public static boolean isStart() {
        return service != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // Used to convert the 50 dp button size to pixels in newFabWindowLayoutParams.
        this.density = getResources().getDisplayMetrics().density;
        receiver = new HomeBroadCastReceiver(this);
        //创建IntentFilter
        IntentFilter homeFilter = new IntentFilter();
        // Screen-off, system-dialog close and the custom ACTION_CANCEL action all reach the
        // receiver.
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction("ACTION_CANCEL");
        //注册BroadcastReceiver
        registerReceiver(receiver, homeFilter);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        LogUtil.i("onServiceConnected");
        // The service info must be fetched, changed and set back for the change to apply. After
        // this, events arrive only from the host packages that HelperFactory lists.
        AccessibilityServiceInfo config = getServiceInfo();
        String[] packageNames = HelperFactory.getHostAppPackageNames();
        config.packageNames = packageNames;
        setServiceInfo(config);
        service = this;
        // Pixel width of the default display, read once when the service connects.
        screenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only four event types lead to any action. Clicks are just printed, window state changes
        // and view focus may show the button, and content or scroll changes may refresh the
        // overlay list.
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED: {
                System.out.println(123);
            }
            break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                onWindowStateChange(event);
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
                onViewFocus(event);
            }
            break;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
                // A refresh matters only while the chat overlay is on screen, so events are
                // ignored when it is absent or detached.
                if (chatView == null || !chatView.isAttachedToWindow()) {
                    return;
                }
                if (searcher != null) {
                    // The helper decides whether this event comes from the host's message list.
                    // Other content changes do not refresh.
                    boolean isChatScroll = searcher.isChatListScroll(event);
                    if (isChatScroll) {
                        // Throttle: if the last immediate refresh was more than 500 ms ago,
                        // refresh in 10 ms and stamp the time. Otherwise, replace any pending
                        // refresh with one due when the 500 ms window ends, but at least 10 ms
                        // away. Example: a stamp at t=1000 and an event at t=1300 schedule the
                        // refresh 200 ms later, at t=1500, without updating the stamp.
                        if (refreshRvLastTime + 500 < System.currentTimeMillis()) {
                            handler.sendEmptyMessageDelayed(MyHandler.REFRESH_RV, 10);
                            refreshRvLastTime = System.currentTimeMillis();
                        } else {
                            long disTime = Math.max((refreshRvLastTime + 500) - System.currentTimeMillis(), 10);
                            handler.removeMessages(MyHandler.REFRESH_RV);
                            handler.sendEmptyMessageDelayed(MyHandler.REFRESH_RV, disTime);
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onInterrupt() {
        LogUtil.i("onInterrupt");
    }

    private void onViewFocus(AccessibilityEvent event) {
        AccessibilityNodeInfo node = event.getSource();
        // getSource can return null, for example when the source view is gone, and then the event
        // is ignored.
        if (node == null) return;
        //当焦点在输入框上 就显示悬浮
        if ("com.instagram.android".equals(event.getPackageName()) && "com.instagram.android:id/row_thread_composer_edittext".equals(node.getViewIdResourceName())) {
            showFabByCondition(event);
        }
    }


    private void onWindowStateChange(AccessibilityEvent event) {
        // HelperFactory decides whether the new window is a supported chat screen. Any other
        // window removes both the button and the overlay.
        if (HelperFactory.isHostChatActivity(event)) {
            showFabByCondition(event);
        } else {
            removeSelreRenViews();
        }
    }

    /**
     * With supportMultiApp off, only events from hostPackageName pass. With it on, any package
     * passes until multiwindowsEndtime, after which only hostPackageName passes again. Example:
     * with supportMultiApp true, an event from another package before multiwindowsEndtime shows
     * the button, and the same event after that time returns early.
     */
    private void showFabByCondition(AccessibilityEvent event) {
        //多应用分身时，只在宿主应用中显示悬浮按钮
        if (SelreRenConfig.supportMultiApp || SelreRenConfig.hostPackageName.equals(event.getPackageName().toString())) {
            //如果开启分身，同时设置分身后多久时间后才可用，则当前时间必须在这之后
            if (SelreRenConfig.supportMultiApp && SelreRenConfig.multiwindowsEndtime < System.currentTimeMillis()) {
                //必须是当前配置上的宿主应用才显示悬浮按钮
                if (!SelreRenConfig.hostPackageName.equals(event.getPackageName().toString())) {
                    return;
                }
            }
            // The button is requested when no chat overlay has been inflated, or when it is
            // detached and onWork is set. showFab checks onWork again before adding anything.
            if (chatView == null || !chatView.isAttachedToWindow() && SelreRenConfig.onWork) {
                showFab();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // Pending messages are dropped before the views are removed, so no delayed paste, refresh
        // or host check runs afterwards.
        handler.removeCallbacksAndMessages(null);
        removeSelreRenViews();
        unregisterReceiver(receiver);
        // Clearing the static reference makes isStart return false.
        service = null;
    }


    /**
     * Builds the overlay list from the helper's current screen read. Translation and state are
     * copied from msgs by exact text match, so lines already translated are not requested again;
     * with no helper, an empty list is returned. It also updates isGroupChat and starts an
     * asynchronous translation for each message not in SUCCESS. That callback updates the object
     * in place and notifies the adapter at the object's index in msgs, if the object is still
     * there.
     */
    private List<TextMsgInfo> getCurrScreenMsg() {
        if (searcher == null) return new ArrayList<>();
        isGroupChat = searcher.isGroupChat();
        List<TextMsgInfo> originMsgs = searcher.getAllMsgOnScreen();
        for (int i = 0; i < originMsgs.size(); i++) {
            TextMsgInfo nwMsg = originMsgs.get(i);
            // The first match by text wins, so two identical lines share the earlier one's
            // translation and state.
            for (int i1 = 0; i1 < msgs.size(); i1++) {
                TextMsgInfo oldMsg = msgs.get(i1);
                if (oldMsg.msg.equals(nwMsg.msg)) {
                    nwMsg.translatedMsg = oldMsg.translatedMsg;
                    nwMsg.state = oldMsg.state;
                    break;
                }
            }
            // The host shows the text that was pasted, so its copy on screen takes the stored pair
            // and state SUCCESS and is not translated again. Only the latest sent message is kept.
            if (sendMsg != null) {
                if (sendMsg.msg.equals(nwMsg.msg)) {
                    nwMsg.translatedMsg = sendMsg.translatedMsg;
                    nwMsg.state = TextMsgInfo.SUCCESS;
                }
            }
            //群组消息不做翻译的情况下
            if (isGroupChat && !SelreRenConfig.transGroupChat) {
                //将翻译内容变成原消息
                nwMsg.translatedMsg = nwMsg.msg;
                nwMsg.state = TextMsgInfo.NO_NEED;
            } else if (nwMsg.state != TextMsgInfo.SUCCESS) {
                // States: NO_NEED no translation row, TRANSLATING, FAIL with retry icon, SUCCESS
                // translated. Incoming text is translated from friendLang to myLang.
                Translator.getInstance().translate(nwMsg.msg, SelreRenConfig.friendLang, SelreRenConfig.myLang, "", new Translator.TranslateCallback() {
                    @Override
                    public void onSuccess(String translatedMsg, String extra) {
                        nwMsg.translatedMsg = translatedMsg;
                        nwMsg.state = TextMsgInfo.SUCCESS;
                        // The comparison is by identity, so it finds this exact object. If a later
                        // refresh has replaced msgs with new objects, no row matches and nothing
                        // is notified.
                        for (int i1 = 0; i1 < msgs.size(); i1++) {
                            TextMsgInfo textMsgInfo = msgs.get(i1);
                            if (textMsgInfo == nwMsg && adapter != null) {
                                adapter.notifyItemChanged(i1);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // A token failure also opens the login screen, but the item below is still
                        // marked FAIL.
                        if (e instanceof HttpUtil.InvalidTokenException) {
                            goToLogin();
                        }
                        nwMsg.translatedMsg = "翻译失败";
                        nwMsg.state = TextMsgInfo.FAIL;
                        for (int i1 = 0; i1 < msgs.size(); i1++) {
                            TextMsgInfo textMsgInfo = msgs.get(i1);
                            if (textMsgInfo == nwMsg && adapter != null) {
                                adapter.notifyItemChanged(i1);
                                break;
                            }
                        }
                    }
                });
            }
        }
        return originMsgs;
    }

    /**
     * Opens or updates the chat overlay for the active window. It picks the helper for the
     * window's package, rebuilds msgs, inflates the view once, fills the title and status, swaps
     * the button for the overlay and scrolls to the newest message. With no active root or no
     * helper for that package, both overlays are removed instead.
     */
    public void showChat() {
        AccessibilityNodeInfo rootInfo = getRootInActiveWindow();
        if (rootInfo == null) {
            removeSelreRenViews();
            return;
        }
        CharSequence packageName = rootInfo.getPackageName();
        IHelper searcher = HelperFactory.getHelper(packageName.toString(), this);
        if (searcher == null) {
            removeSelreRenViews();
            return;
        }
        this.searcher = searcher;
        List<TextMsgInfo> textMsgInfos = getCurrScreenMsg();
        // msgs is cleared only after getCurrScreenMsg has read it, because that method copies
        // translations from the old entries.
        msgs.clear();
        msgs.addAll(textMsgInfos);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The view is inflated once and reused. initChatView binds its views and creates the
        // adapter over msgs, and it must run before tvUserName is used just below.
        if (chatView == null) {
                chatView = LayoutInflater.from(this).inflate(R.layout.layout_chat, null);
                initChatView();
        }
        String userName = searcher.findChatTitle();
        if (TextUtils.isEmpty(userName)) {
            tvUserName.setVisibility(View.GONE);
        } else {
            tvUserName.setText(userName);
            tvUserName.setVisibility(View.VISIBLE);
        }
        String statue = searcher.findChatStatus();
        if (TextUtils.isEmpty(statue)) {
            tvStatue.setVisibility(View.GONE);
        } else {
            tvStatue.setText(statue);
            tvStatue.setVisibility(View.VISIBLE);
        }
        // Once the view has been added, its existing params are reused; before that, focusable
        // params are created.
        ViewGroup.LayoutParams params = chatView.getLayoutParams();
        if (params == null) {
            params = newChatViewWindowLayoutParams(true);
        }
        removeFab();
        if (chatView.isAttachedToWindow()) {
            windowManager.updateViewLayout(chatView, params);
        } else if (!goLogin) {
            windowManager.addView(chatView, params);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (msgs.size() > 0) {
                layoutManager.scrollToPosition(msgs.size() - 1);
            }
        }
    }


    /**
     * Shows the floating button in place of the chat overlay and starts a once-per-second check
     * that removes the button when the active window leaves the host. The button is inflated and
     * added once, and later calls reattach it with its stored params. When onWork is false, it
     * only removes the chat overlay and stops the check.
     */
    private void showFab() {
        goLogin = false;
        removeChatView();
        handler.removeMessages(MyHandler.CHECK_HOST_APP);
        if (!SelreRenConfig.onWork) return;
        handler.sendEmptyMessageDelayed(MyHandler.CHECK_HOST_APP, 1000);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (fab == null) {
            fab = LayoutInflater.from(this).inflate(R.layout.layout_fab, null);
            WindowManager.LayoutParams fabLayoutParam = newFabWindowLayoutParams();
            windowManager.addView(fab, fabLayoutParam);
            // Forwards every touch to the view's own handling and returns its result, so a tap
            // reaches the click listener below.
            fab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (fab.onTouchEvent(event)) {
                        return true;
                    }
                    return false;
                }
            });
            fab.setOnClickListener(v -> {
                // The HTTP client is reset each time the button opens the chat overlay.
                HttpUtil.resetClient();
                showChat();
            });
        } else {
            // Reattaching can throw from the window manager; the error is only printed, and the
            // button stays hidden.
            try {
                if (fab.isAttachedToWindow()) {
                    windowManager.updateViewLayout(fab, fab.getLayoutParams());
                } else {
                    windowManager.addView(fab, fab.getLayoutParams());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Button window: a 50 dp square, for example 125 px at density 2.5, pinned to the top end with
     * a vertical margin of 12 percent of the screen height. FLAG_NOT_FOCUSABLE leaves key input
     * with the host app.
     */
    private WindowManager.LayoutParams newFabWindowLayoutParams() {
        int fabWidth = (int) (50 * density);
        int fabHeight = (int) (50 * density);
        int flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        WindowManager.LayoutParams fabLayoutParam = new WindowManager.LayoutParams(
                fabWidth,
                fabHeight,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                flag,
                PixelFormat.TRANSLUCENT
        );
        fabLayoutParam.gravity = Gravity.TOP | Gravity.END;
        fabLayoutParam.verticalMargin = 0.12f;
        return fabLayoutParam;
    }

    /**
     * Full-screen overlay window. With requestFocus, the window can take focus so the input field
     * receives the keyboard, and FLAG_NOT_TOUCH_MODAL passes outside touches on. Without it,
     * FLAG_NOT_FOCUSABLE returns focus to the host; the code does this before sending and before
     * call clicks.
     */
    private WindowManager.LayoutParams newChatViewWindowLayoutParams(boolean requestFocus) {
        int flag = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (requestFocus) {
            flag |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            flag |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                flag,
                PixelFormat.TRANSLUCENT
        );
        windowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        return windowLayoutParams;
    }

    /**
     * Attachment is checked first because removing a view that the window manager does not hold
     * throws.
     */
    private void removeChatView() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (chatView != null && chatView.isAttachedToWindow()) {
            windowManager.removeView(chatView);
        }
    }
    /**
     * 取消聊天界面焦点 此时聊天界面不能接收焦点
     */
    private void cleanChatViewFocus() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (chatView != null && chatView.isAttachedToWindow()) {
            WindowManager.LayoutParams layoutParams = newChatViewWindowLayoutParams(false);
            // Only the flags differ from the focused params, so the overlay stays in place while
            // it stops taking focus.
            windowManager.updateViewLayout(chatView, layoutParams);
        }
    }
    /**
     * 让聊天界面重新获取到焦点 此时聊天界面能接收焦点
     */
    private void requestChatViewFocus() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (chatView != null && chatView.isAttachedToWindow()) {
            WindowManager.LayoutParams layoutParams = newChatViewWindowLayoutParams(true);
            windowManager.updateViewLayout(chatView, layoutParams);
        }
    }

    /**
     * The host check is also cancelled, so no later check runs against a removed button. Removal
     * is skipped when the button is not attached.
     */
    public void removeFab() {
        handler.removeMessages(MyHandler.CHECK_HOST_APP);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (fab != null && fab.isAttachedToWindow()) {
            windowManager.removeView(fab);
        }
    }


    /**
     * Used when leaving a chat screen, when going to login, and when no root or helper is
     * available.
     */
    private void removeSelreRenViews() {
        removeFab();
        removeChatView();
    }

    /**
     * Binds the inflated overlay's views and wires its actions. It must run once, right after
     * inflation, and it builds the adapter over the shared msgs list.
     */
    private void initChatView() {
        top = chatView.findViewById(R.id.top);
        frameNative = chatView.findViewById(R.id.frameNative);
        pbChatLayout = chatView.findViewById(R.id.pbChatLayout);
        constraintLayout = chatView.findViewById(R.id.constraintLayout);
        etInputMsg = chatView.findViewById(R.id.etInputMsg);
        ivSend = chatView.findViewById(R.id.ivSend);
        msgProgress = chatView.findViewById(R.id.msgProgress);
        toolbarLayout = chatView.findViewById(R.id.toolbarLayout);
        ivBack = chatView.findViewById(R.id.ivBack);
        ivMore = chatView.findViewById(R.id.ivMore);
        ivCallPhone = chatView.findViewById(R.id.ivCallPhone);
        ivCallVideo = chatView.findViewById(R.id.ivCallVideo);
        tvUserName = chatView.findViewById(R.id.tvUserName);
        tvStatue = chatView.findViewById(R.id.tvStatue);
        rvChat = chatView.findViewById(R.id.rvChat);
        tvTip =  chatView.findViewById(R.id.tv_tip);
        layoutManager = new LinearLayoutManager(rvChat.getContext());
        rvChat.setLayoutManager(layoutManager);
        adapter = new Adapter(this, msgs);
        rvChat.setAdapter(adapter);
        // With no item animator, notifyItemChanged redraws rows in place without a change
        // animation.
        rvChat.setItemAnimator(null);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFab();
            }
        });
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored. Focus returns to the host and the send icon turns into a
                // spinner. The text is then either translated from myLang to friendLang, with the
                // chat title as the fourth argument, or passed on unchanged. Both paths post
                // PASTE_SEND 20 ms later with a two-string array.
                String msg = etInputMsg.getText().toString().trim();
                if (TextUtils.isEmpty(msg)) return;
                etInputMsg.clearFocus();
                cleanChatViewFocus();
                msgProgress.setVisibility(View.VISIBLE);
                ivSend.setVisibility(View.GONE);
                if (SelreRenConfig.tranSend) {
                    Translator.getInstance().translate(msg, SelreRenConfig.myLang, SelreRenConfig.friendLang, tvUserName.getText().toString().trim(), new Translator.TranslateCallback() {
                        @Override
                        public void onSuccess(String translatedMsg, String extra) {
                            // Element 0 is pasted into the host. Element 1 becomes
                            // sendMsg.translatedMsg, which the overlay shows under the sent line
                            // once that line appears on screen.
                            String[] msgs = new String[] {translatedMsg, extra};
                            Message msg = Message.obtain(handler, MyHandler.PASTE_SEND, msgs);
                            handler.sendMessageDelayed(msg, 20);
                            msgProgress.setVisibility(View.GONE);
                            ivSend.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFail(Exception e) {
                            msgProgress.setVisibility(View.GONE);
                            ivSend.setVisibility(View.VISIBLE);
                            // A token failure goes to login with no tip; any other error shows its
                            // message in the tip.
                            if (e instanceof HttpUtil.InvalidTokenException) {
                                goToLogin();
                            } else {
                                showTip("翻译失败:" + e.getMessage());
                            }
                        }
                    });
                } else {
                    // Without translation, both elements are the typed text, so the sent line
                    // shows the same text twice.
                    String[] msgs = new String[] {msg, msg};
                    Message msgMessage = Message.obtain(handler, MyHandler.PASTE_SEND, msgs);
                    handler.sendMessageDelayed(msgMessage, 20);
                    msgProgress.setVisibility(View.GONE);
                    ivSend.setVisibility(View.VISIBLE);
                }
            }
        });
        etInputMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change, whether gained or lost, makes the overlay focusable again.
                requestChatViewFocus();
            }
        });
        ivCallPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFab();
                cleanChatViewFocus();
                // 先收起聊天悬浮窗，稍后再点击原界面中的语音通话按钮
                handler.sendEmptyMessageDelayed(MyHandler.PHONE_CALL,60);
            }
        });
        ivCallVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFab();
                cleanChatViewFocus();
                // 先收起聊天悬浮窗，稍后再点击原界面中的视频通话按钮
                handler.sendEmptyMessageDelayed(MyHandler.VIDEO_CALL,60);
            }
        });
    }

    /**
     * Runs once until showFab clears goLogin. It clears the stored token, removes both overlays
     * and starts the login activity. FLAG_ACTIVITY_NEW_TASK is needed because a service has no
     * task of its own.
     */
    private void goToLogin() {
        if (!goLogin) {
            SelreRenConfig.setToken("");
            removeSelreRenViews();
            goLogin = true;
            Intent intent = new Intent(context, SelreRenLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * 粘贴翻译文本到原输入框
     */
    private boolean pasteMsg(String translatedMsg) {
        // Pastes through the clipboard: it extends the node's selection, focuses the node, puts
        // the text on the primary clip and performs ACTION_PASTE. The overlay input is cleared
        // only when the paste succeeds. A missing node or a failed paste shows a tip and returns
        // false, which stops the send in PASTE_SEND.
        if (searcher == null) return false;
        AccessibilityNodeInfo msgInputNodeInfo = searcher.findMsgInputNode();
        if (msgInputNodeInfo == null) {
            showTip("未找到消息输入框控件");
            return false;
        }
        Bundle selectionArg = new Bundle();
        selectionArg.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD);
        // 将ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT参数设置为MOVEMENT_GRANULARITY_WORD可以支持按单词移动光标
        selectionArg.putBoolean(AccessibilityNodeInfo.ACTION_ARGUMENT_EXTEND_SELECTION_BOOLEAN, true);
        // The selection extends from the cursor back to the previous word boundary, so the paste
        // replaces that selected span.
        msgInputNodeInfo.performAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, selectionArg);
        msgInputNodeInfo.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        ClipData clip = ClipData.newPlainText("label", translatedMsg);
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(clip);
        boolean succ = msgInputNodeInfo.performAction(AccessibilityNodeInfo.ACTION_PASTE);
        if (succ) {
            etInputMsg.setText("");
        } else {
            showTip("向消息输入框中粘贴消息失败");
        }
        return succ;
    }

    /**
     * 发送输入框里的内容
     */
    private boolean sendMsg() {
        // Clicks every node the helper reports as a send control and returns true if there was at
        // least one; the click results themselves are not checked. An empty list shows a tip.
        if (searcher == null) return false;
        List<AccessibilityNodeInfo> sendNode = searcher.findSendNode();
        for (AccessibilityNodeInfo sendNodeInfo : sendNode) {
            sendNodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        if (sendNode.size() > 0) {
            return true;
        } else {
            showTip("未找到发送按钮");
            return false;
        }
    }

    /**
     * 点击原窗口中的视频通话按钮
     */
    private void clickVideoNode() {
        // Does nothing when no helper is set or the helper finds no video node.
        if (searcher == null) return;
        AccessibilityNodeInfo videoNode = searcher.findVideoNode();
        if (videoNode != null) videoNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /**
     * 点击原窗口中的语音通话按钮
     */
    private void clickPhoneNode() {
        // Does nothing when no helper is set or the helper finds no call node.
        if (searcher == null) return;
        AccessibilityNodeInfo PhoneNode = searcher.findPhoneNode();
        if (PhoneNode != null) PhoneNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /**
     * 显示在悬浮窗中的提示
     */
    private void showTip(String message) {
        // Works only after the overlay has been inflated. Each tip replaces the previous one and
        // restarts the 2.5-second dismiss timer.
        if (tvTip != null) {
            tvTip.setVisibility(View.VISIBLE);
            tvTip.setText(message);
            handler.removeMessages(MyHandler.DISMISS_TIP);
            handler.sendEmptyMessageDelayed(MyHandler.DISMISS_TIP, 2500);
        }
    }


    /**
     * Shows two row layouts: self messages get the colorSelfMsgBg tint, and others get white.
     * Items are read by position from the service's msgs list, so the service must call a notify
     * method after each change to that list.
     */
    private static class Adapter extends RecyclerView.Adapter<Holder> {
        private static final int TYPE_FRIEND = 0;
        private static final int TYPE_SELF = 1;
        private Context context;
        private List<TextMsgInfo> items;
        /**
         * Item clicks reach this listener only after setOnItemClickListener has been called.
         */
        private OnItemClickListener listener;

        public Adapter(Context context, List<TextMsgInfo> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            TextMsgInfo textMsgInfo = items.get(position);
            if (textMsgInfo.self) return TYPE_SELF;
            return TYPE_FRIEND;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            Holder holder;
            if (viewType == TYPE_SELF) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_chat_msg_self, parent, false);
                holder = new Holder(itemView, items);
                // The list has a single enabled state, so an enabled bubble is tinted with that
                // one color.
                int[][] states = new int[][] {
                        new int[] {android.R.attr.state_enabled}
                };
                int[] colors = new int[]{
                        parent.getResources().getColor(R.color.colorSelfMsgBg),
                };
                ColorStateList cl = new ColorStateList(states, colors);
                holder.llChatMsg.setBackgroundTintList(cl);
            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_chat_msg, parent, false);
                holder = new Holder(itemView, items);
                int[][] states = new int[][] {
                        new int[] {android.R.attr.state_enabled}
                };
                int[] colors = new int[]{
                        Color.WHITE,
                };
                ColorStateList cl = new ColorStateList(states, colors);
                holder.llChatMsg.setBackgroundTintList(cl);
            }
            View finalItemView = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because a row's position can change
                    // after it is created.
                    int position = ((RecyclerView) parent).getChildAdapterPosition(finalItemView);
                    if (listener != null) listener.onItemClick(position, finalItemView);
                }
            });
            Holder finalHolder = holder;
            holder.ivRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry: marks the row TRANSLATING and picks the direction from self, myLang
                    // to friendLang for own messages and the reverse otherwise. It then requests a
                    // new translation. The callback writes into the same item and notifies the
                    // position captured at tap time.
                    int adapterPosition = finalHolder.getAdapterPosition();
                    TextMsgInfo textMsgInfo = items.get(adapterPosition);
                    textMsgInfo.state = TextMsgInfo.TRANSLATING;
                    textMsgInfo.translatedMsg = "正在翻译中...";
                    String fromLang;
                    String toLang;
                    if (textMsgInfo.self) {
                        fromLang = SelreRenConfig.myLang;
                        toLang = SelreRenConfig.friendLang;
                    } else {
                        fromLang = SelreRenConfig.friendLang;
                        toLang = SelreRenConfig.myLang;
                    }
                    notifyItemChanged(adapterPosition);
                    // The cast requires the adapter to be built with this service as its context,
                    // as initChatView does.
                    Translator.getInstance().translate(textMsgInfo.msg, fromLang, toLang, ((SelreRenService) context).tvUserName.getText().toString(), new Translator.TranslateCallback() {
                        @Override
                        public void onSuccess(String translatedMsg, String fromLang) {
                            textMsgInfo.translatedMsg = translatedMsg;
                            textMsgInfo.state = TextMsgInfo.SUCCESS;
                            notifyItemChanged(adapterPosition);
                        }

                        @Override
                        public void onFail(Exception e) {
                            // An invalid token opens login and leaves the item in state TRANSLATING.
                            if (e instanceof HttpUtil.InvalidTokenException) {
                                ((SelreRenService) context).goToLogin();
                                return;
                            }
                            textMsgInfo.state = TextMsgInfo.FAIL;
                            textMsgInfo.translatedMsg = "翻译失败";
                            notifyItemChanged(adapterPosition);
                        }
                    });
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.onBind(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        interface OnItemClickListener {
            void onItemClick(int position, View v);
        }
    }




    /**
     * Holds one row's views and the shared item list; onBind chooses what to show from the item's
     * state.
     */
    private static class Holder extends RecyclerView.ViewHolder {
        private List<TextMsgInfo> items;
        private ImageView ivRefresh;
        private ProgressBar pbTranslating;
        private FrameLayout flState;
        private TextView tvOriginMsg;
        private TextView tvTranslateMsg;
        private TextView tvTime;
        private LinearLayout llChatMsg;

        public Holder(View itemView, List<TextMsgInfo> items) {
            super(itemView);
            this.items = items;
            initView();
        }

        private void initView() {
            ivRefresh = itemView.findViewById(R.id.iv_refresh);
            pbTranslating = itemView.findViewById(R.id.pb_translating);
            flState = itemView.findViewById(R.id.fl_state);
            llChatMsg = itemView.findViewById(R.id.ll_chat_msg);
            tvOriginMsg = itemView.findViewById(R.id.tv_origin_msg);
            tvTranslateMsg = itemView.findViewById(R.id.tv_translate_msg);
            tvTime = itemView.findViewById(R.id.tv_time);
        }

        public void onBind(int position) {
            TextMsgInfo textMsgInfo = items.get(position);
            // The color is reset on every bind because FAIL sets it to red and the view may be
            // recycled for an item in another state.
            tvTranslateMsg.setTextColor(SelreRenConfig.textColor);
            if (textMsgInfo.state == TextMsgInfo.NO_NEED) {
                tvTranslateMsg.setVisibility(View.GONE);
                flState.setVisibility(View.GONE);
            } else if (textMsgInfo.state == TextMsgInfo.TRANSLATING) {
                tvTranslateMsg.setVisibility(View.VISIBLE);
                tvTranslateMsg.setText("正在翻译中...");
                ivRefresh.setVisibility(View.GONE);
                pbTranslating.setVisibility(View.VISIBLE);
                flState.setVisibility(View.VISIBLE);
            } else if (textMsgInfo.state == TextMsgInfo.FAIL) {
                flState.setVisibility(View.VISIBLE);
                tvTranslateMsg.setVisibility(View.VISIBLE);
                tvTranslateMsg.setText("翻译失败");
                tvTranslateMsg.setTextColor(Color.RED);
                ivRefresh.setVisibility(View.VISIBLE);
                pbTranslating.setVisibility(View.GONE);
                flState.setVisibility(View.VISIBLE);
            } else if (textMsgInfo.state == TextMsgInfo.SUCCESS) {
                flState.setVisibility(View.GONE);
                tvTranslateMsg.setVisibility(View.VISIBLE);
                tvTranslateMsg.setText(textMsgInfo.translatedMsg);
            }
            tvOriginMsg.setText(textMsgInfo.msg);
            // TextUtils.isEmpty covers null too, so a missing time shows the placeholder.
            if (!TextUtils.isEmpty(textMsgInfo.time)) {
                tvTime.setText(textMsgInfo.time);
            } else {
                tvTime.setText("--:--");
            }
        }
    }
    /**
     * Runs the delayed steps: paste then send, the two call clicks, the list refresh, tip
     * dismissal and the repeating host check. Each is chosen by msg.what from the constants below.
     */
    private class MyHandler extends Handler {
        public static final int PASTE_SEND = 101;
        public static final int VIDEO_CALL = 102;
        public static final int PHONE_CALL = 103;
        public static final int REFRESH_RV = 201;
        public static final int DISMISS_TIP = 202;
        public static final int CHECK_HOST_APP = 203;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == PASTE_SEND) {
                String[] msgs = (String[]) msg.obj;
                // A failed paste stops here, so nothing is sent and sendMsg keeps its previous
                // value.
                boolean succ = pasteMsg(msgs[0]);
                if (!succ) {
                    return;
                }
                // sendMsg is set even when no send node was found. It records the pasted text so
                // getCurrScreenMsg can match that text when it appears on screen.
                sendMsg();
                sendMsg = new TextMsgInfo(msgs[0], true);
                sendMsg.translatedMsg = msgs[1];
                sendMsg.state = TextMsgInfo.SUCCESS;
            } else if (msg.what == VIDEO_CALL) { // 打开视频通话界面
                clickVideoNode();
            } else if (msg.what == PHONE_CALL) { // 打开语音通话界面
                clickPhoneNode();
            } else if (msg.what == REFRESH_RV) {
                LogUtil.i("刷新聊天界面");
                List<TextMsgInfo> textMsgInfos = getCurrScreenMsg();
                msgs.clear();
                msgs.addAll(textMsgInfos);
                // Scrolls to the last entry, the newest message, before the list is redrawn.
                if (layoutManager != null && msgs.size() > 0) layoutManager.scrollToPosition(msgs.size() - 1);
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (msg.what == DISMISS_TIP) {
                if (tvTip != null) {
                    tvTip.setVisibility(View.GONE);
                }
            } else if (msg.what == CHECK_HOST_APP) {
                // Repeats every 1000 ms while the active window belongs to the helper's host
                // package, or while no helper is set yet. A null root or a different package
                // removes the button, which ends the loop.
                AccessibilityNodeInfo rootInActiveWindow = getRootInActiveWindow();
                if (rootInActiveWindow == null) {
                    removeFab();
                    return;
                }
                String packageName = rootInActiveWindow.getPackageName().toString();
                if (searcher != null && !searcher.getHostPackageName().equals(packageName)) {
                    removeFab();
                } else {
                    handler.sendEmptyMessageDelayed(MyHandler.CHECK_HOST_APP, 1000);
                }
            }
        }
    }
}
