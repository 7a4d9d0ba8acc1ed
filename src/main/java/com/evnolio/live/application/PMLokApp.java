package com.evnolio.live.application;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.evnolio.live.R;
import com.evnolio.live.activity.LCChatActivity;
import com.evnolio.live.activity.LCVideoCallActivity;
import com.evnolio.live.activity.LCVideoChatViewActivity;
import com.evnolio.live.activity.MainActivity;
import com.evnolio.live.widget.ThemeDialog;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The application: keeps the stack of open activities, the user config and the home screen.
 */
public class PMLokApp extends Application {
    private static PMLokApp instance;

    private final Stack<Activity> activityStack = new Stack<>();
    private final UserConfigManager userConfigManager = new UserConfigManager();
    private MainActivity mainActivity;
    private LCChatActivity chatActivity;
    private LCVideoChatViewActivity videoChatActivity;
    private LCVideoCallActivity videoCallActivity;
    private boolean isFinishingAllActivity;

    public static PMLokApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /** Takes the activity off the stack and finishes it. */
    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
        if (!activity.isFinishing()) activity.finish();
    }

    /** Finishes every open activity, on the main thread. */
    public void finishAllActivity() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::finishAllActivity);
            return;
        }
        isFinishingAllActivity = true;
        for (Activity activity : new ArrayList<>(activityStack)) {
            activity.finish();
        }
        activityStack.clear();
        isFinishingAllActivity = false;
    }

    public boolean isFinishingAllActivity() {
        return isFinishingAllActivity;
    }

    public UserConfigManager getUserConfigManager() {
        return userConfigManager;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /** Tells the user, on the top screen, that the server refused the account (result 2). */
    public void showAccountDialog() {
        if (activityStack.isEmpty()) return;
        Activity top = activityStack.peek();
        new ThemeDialog(top).setMessageTips(getString(R.string.account_abnormal))
                .setItems(new String[]{getString(R.string.ok)}).show();
    }

    /** The chat screen open now, if any. */
    public LCChatActivity getChatActivity() {
        return chatActivity;
    }

    public void setChatActivity(LCChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    /** The video chat screen open now, if any. */
    public LCVideoChatViewActivity getVideoChatActivity() {
        return videoChatActivity;
    }

    public void setVideoChatActivity(LCVideoChatViewActivity videoChatActivity) {
        this.videoChatActivity = videoChatActivity;
    }

    /** The group video call screen open now, if any. */
    public LCVideoCallActivity getVideoCallActivity() {
        return videoCallActivity;
    }

    public void setVideoCallActivity(LCVideoCallActivity videoCallActivity) {
        this.videoCallActivity = videoCallActivity;
    }

    public String getAppNameDesc() {
        return getString(R.string.app_name);
    }
}
