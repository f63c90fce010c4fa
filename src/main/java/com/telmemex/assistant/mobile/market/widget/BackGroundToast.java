package com.telmemex.assistant.mobile.market.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BackGroundToast {
    
    /**
     * Shared by every instance. Each constructor replaces it, so show() and the static cancel()
     * act only on the most recently built toast.
     */
    private static Toast toast = null;
    
    public static BackGroundToast getInstance(Context context, int textId) {
        
        return new BackGroundToast(context, textId);
    }
    
    public static BackGroundToast getInstance(Context context, int textId, int drawable) {
        
        return new BackGroundToast(context, textId, drawable);
    }
    
    public static BackGroundToast getInstance(Context context, String text) {
        
        return new BackGroundToast(context, text);
    }
    
    public static BackGroundToast getInstance(Context context, String text, int drawable) {
        
        return new BackGroundToast(context, text, drawable);
    }
    
    private BackGroundToast(Context context, String text, int drawable) {
        
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        
        // The default toast view is cast to LinearLayout so that its background can be replaced
        // with the given drawable resource.
        LinearLayout layout = (LinearLayout)toast.getView();
        // Text toasts carry no view from API 30 on; they then show in the platform's own style.
        if (layout == null) {
            return;
        }
        layout.setBackgroundResource(drawable);
        
        // The message view is found by the platform id. If it is absent, the text keeps its
        // default alignment.
        TextView tv = (TextView)layout.findViewById(android.R.id.message);
        if (tv != null)
            tv.setGravity(Gravity.CENTER);
    }
    
    private BackGroundToast(Context context, String text) {
        
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        
        LinearLayout layout = (LinearLayout)toast.getView();
        // Text toasts carry no view from API 30 on; they then show in the platform's own style.
        if (layout == null) {
            return;
        }
    
        // This variant keeps the default toast background and only centres the text.
        TextView tv = (TextView)layout.findViewById(android.R.id.message);
        if (tv != null)
            tv.setGravity(Gravity.CENTER);
    }
    
    private BackGroundToast(Context context, int textId, int drawable) {
        
        toast =
                Toast.makeText(context, context.getResources().getString(textId), Toast.LENGTH_SHORT);
                
        LinearLayout layout = (LinearLayout)toast.getView();
        // Text toasts carry no view from API 30 on; they then show in the platform's own style.
        if (layout == null) {
            return;
        }
        layout.setBackgroundResource(drawable);
        
        TextView tv = (TextView)layout.findViewById(android.R.id.message);
        if (tv != null)
            tv.setGravity(Gravity.CENTER);
    }
    
    private BackGroundToast(Context context, int textId) {
        
        toast =
                Toast.makeText(context, context.getResources().getString(textId), Toast.LENGTH_SHORT);
                
        LinearLayout layout = (LinearLayout)toast.getView();
        // Text toasts carry no view from API 30 on; they then show in the platform's own style.
        if (layout == null) {
            return;
        }
    
        TextView tv = (TextView)layout.findViewById(android.R.id.message);
        if (tv != null)
            tv.setGravity(Gravity.CENTER);
    }
    
    public void show() {
        
        if (toast != null)
            toast.show();
    }
    
    /**
     * Static, so any caller can dismiss the last toast created, whichever instance built it.
     */
    public static void cancel() {
        
        if (toast != null)
            toast.cancel();
    }
}
