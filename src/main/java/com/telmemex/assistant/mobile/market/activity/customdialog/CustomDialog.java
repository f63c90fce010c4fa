/*
 * Builds dialogs from one fixed layout. A Builder collects a title, message, icon, up to three
 * buttons with listeners, an optional custom view, cancel flags and a width ratio; create() then
 * fills in or hides each part of the layout and wires up the buttons. On SDK 14 and later the
 * positive and negative buttons swap sides, but each listener still receives the role constant it
 * was registered for. Every button click runs its listener, if there is one, and then dismisses
 * the dialog.
 */
package com.telmemex.assistant.mobile.market.activity.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;

/**
 * A plain Dialog subclass. All content setup happens in Builder.create(), which calls this
 * constructor with the Dialog style.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Setters return this for chaining, and no field is read until create(), so setters can be
     * called in any order and the last call for a field wins. Each create() builds a new dialog,
     * but a custom view can be attached to only one parent.
     */
    public static class Builder {

        protected Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, int theme) {
            this.context = context;
        }

        /**
         * A null text leaves the matching part of the layout hidden in create(). Button texts are
         * read from resource ids through context.getText.
         */
        protected CharSequence titleText;
        protected CharSequence messageText;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected CharSequence neutralText;
        protected Drawable iconDrawable;
        protected DialogInterface.OnClickListener positiveListener;
        protected DialogInterface.OnClickListener negativeListener;
        protected DialogInterface.OnClickListener neutralListener;
        /**
         * By default the dialog is cancelable, can be cancelled by touching outside it, and spans
         * 90% of the screen width.
         */
        protected boolean cancelOnTouchOutside = true;
        protected boolean showCloseButton = true;
        protected View customView;
        protected boolean cancelable = true;
        protected float widthRatio = 0.9f;

        /**
         * Set the message.
         *
         * @param message The message
         * @return The Builder
         */
        public Builder setMessage(CharSequence message) {
            messageText = message;
            return this;
        }

        public Builder setMessageRes(int id) {
            messageText = (String) context.getText(id);
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            titleText = (String) context.getText(titleRes);
            return this;
        }

        /**
         * Set the dialog title.
         *
         * @param title the title
         * @return The Builder
         */
        public Builder setTitle(CharSequence title) {
            titleText = title;
            return this;
        }

        /**
         * Set the title icon
         *
         * @param resId The icon resource id
         * @return The Builder
         */
        public Builder setIcon(int resId) {
            // The drawable is resolved when this is called, not in create(). A non-null drawable
            // shows the top icon; without one the icon is hidden.
            iconDrawable = context.getResources().getDrawable(resId);
            return this;
        }

        /**
         * Set the dialog to show a custom view
         *
         * @param view to display in the content view
         * @return The Builder
         */
        public Builder setCustomView(View view) {
            customView = view;
            return this;
        }

        /**
         * A method to set the positive button and it's listener.
         *
         * @param positiveButtonText The positive button text
         * @param listener           THe OnClickListener for the positive button
         * @return The Builder
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            // A null listener still shows the button; clicking it then only dismisses the dialog.
            positiveText = (String) context.getText(positiveButtonText);
            positiveListener = listener;
            return this;
        }

        /**
         * A method to set the negative button and it's listener.
         *
         * @param negativeButtonText The negative button text
         * @param listener           THe OnClickListener for the negative button
         * @return The Builder
         */

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            negativeText = (String) context.getText(negativeButtonText);
            negativeListener = listener;
            return this;
        }

        /**
         * A method to set the neutral button and it's listener.
         *
         * @param neutralButtonText The neutral button text
         * @param listener          THe OnClickListener for the neutral button
         * @return The Builder
         */
        public Builder setNeutralButton(int neutralButtonText, DialogInterface.OnClickListener listener) {
            // The neutral text always goes to the center button, whatever the SDK version.
            neutralText = (String) context.getText(neutralButtonText);
            this.neutralListener = listener;
            return this;
        }

        /**
         * 是否显示关闭按钮(当前不使用该参数)
         */
        public Builder setShowCloseButton(boolean showCloseButton) {
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            cancelOnTouchOutside = cancel;
            return this;
        }

        /**
         * Set if you'd like the dialog instance to be cancelable, so you can have it uncancelable after it has been created
         *
         * @param cancelable true if you'd like the dialog to be cancelable, false otherwise
         * @return The Builder
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Fraction of the screen width given to the dialog's inner layout. For example, 0.8 on a
         * 1080 px screen gives 864 px, truncated to an int.
         */
        public Builder setWidthRatio(float widthRatio) {
            this.widthRatio = widthRatio;
            return this;
        }

        /**
         * 根据所设置的属性,构建对话框
         *
         * @return Dialog
         */
        @SuppressWarnings("deprecation")
        public CustomDialog create() {
            // The content layout must be set before any findViewById, because every lookup below
            // depends on it.
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            dialog.setContentView(R.layout.common_dialog_layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            // 设置为自定义的宽度
            ViewGroup innerLayout = (ViewGroup) dialog.findViewById(R.id.common_dialog_layout);
            // Example: a 720 px screen with the default ratio of 0.9 gives a width of 648 px. The
            // height wraps the content.
            int screenwidth = (int) (ScreenUtil.getScreenWidth(context) * widthRatio);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenwidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerLayout.setLayoutParams(params);
            // 0.设置图标
            if (this.iconDrawable != null) {
                ImageView topIcon = (ImageView) innerLayout.findViewById(R.id.common_dialog_top_icon);
                topIcon.setImageDrawable(iconDrawable);
            } else {
                innerLayout.findViewById(R.id.common_dialog_top_icon).setVisibility(View.GONE);
            }
            // 1.设置标题
            final TextView title = (TextView) innerLayout.findViewById(R.id.common_dialog_top_title);
            title.setText(titleText);
            // 2.设置按钮
            // 1.将2个按钮按顺序排列,4.0排序在设置时反向
            CharSequence leftButtonText = positiveText;
            CharSequence rightButtonText = negativeText;
            // 中间的按钮不需要将顺序反向
            CharSequence centerButtonText = neutralText;
            // From SDK 14 the negative text goes on the left and the positive text on the right;
            // on older versions the positive text is on the left. For example, positive OK and
            // negative Cancel show as Cancel | OK on SDK 14+ and as OK | Cancel before that.
            if (DeviceUtil.getSdkVersion() >= 14) {
                leftButtonText = negativeText;
                rightButtonText = positiveText;
            }
            // 2.将2个按钮的监听器,按照顺序排列
            final DialogInterface.OnClickListener leftButtonListener = DeviceUtil.getSdkVersion() >= 14 ? negativeListener : positiveListener;
            final DialogInterface.OnClickListener rightButtonListener = DeviceUtil.getSdkVersion() >= 14 ? positiveListener : negativeListener;
            final DialogInterface.OnClickListener centerButtonListener = neutralListener;
            if (leftButtonText != null) {
                ((Button) innerLayout.findViewById(R.id.common_dialog_left_button)).setText(leftButtonText);
                // 设置点击监听器
                if (leftButtonListener != null) {
                    ((Button) innerLayout.findViewById(R.id.common_dialog_left_button))
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                public void onClick(View v) {
                                    // The which argument names the button's role, not its
                                    // position, so on SDK 14+ the left button reports
                                    // BUTTON_NEGATIVE. The listener runs before dismiss, so it can
                                    // still use the dialog.
                                    leftButtonListener.onClick(dialog, DeviceUtil.getSdkVersion() >= 14 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
                                    dialog.dismiss();
                                }
                            });
                } else {
                    ((Button) innerLayout.findViewById(R.id.common_dialog_left_button))
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                // Without a listener the button still closes the dialog.
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                // GONE rather than INVISIBLE, so the missing button takes up no space.
                innerLayout.findViewById(R.id.common_dialog_left_button).setVisibility(View.GONE);
            }

            if (rightButtonText != null) {
                ((Button) innerLayout.findViewById(R.id.common_dialog_right_button)).setText(rightButtonText);

                if (rightButtonListener != null) {
                    ((Button) innerLayout.findViewById(R.id.common_dialog_right_button))
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                public void onClick(View v) {
                                    rightButtonListener.onClick(dialog, DeviceUtil.getSdkVersion() >= 14 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                                    dialog.dismiss();
                                }
                            });
                } else {
                    ((Button) innerLayout.findViewById(R.id.common_dialog_right_button))
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                innerLayout.findViewById(R.id.common_dialog_right_button).setVisibility(View.GONE);
            }

            // 3.设置中间的按钮
            if (centerButtonText != null) {
                ((Button) innerLayout.findViewById(R.id.common_dialog_center_button)).setText(centerButtonText);
                // 设置点击监听器
                if (neutralListener != null) {
                    ((Button) innerLayout.findViewById(R.id.common_dialog_center_button))
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                public void onClick(View v) {
                                    // The center button is never swapped, so it always reports
                                    // BUTTON_NEUTRAL.
                                    centerButtonListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                    dialog.dismiss();
                                }
                            });
                } else {
                    ((Button) innerLayout.findViewById(R.id.common_dialog_center_button))
                            .setOnClickListener(new android.view.View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                innerLayout.findViewById(R.id.common_dialog_center_button).setVisibility(View.GONE);
            }

            // 4.将内容文字
            TextView content = (TextView) innerLayout.findViewById(R.id.common_dialog_content);
            // Lets a long message scroll inside the text view. The movement method is set even
            // when the message is then hidden.
            content.setMovementMethod(ScrollingMovementMethod.getInstance());
            if (messageText != null) {
                content.setText(messageText);
            } else {
                content.setVisibility(View.GONE);
            }
            // The custom view is added with WRAP_CONTENT width and height. When no custom view is
            // set, its container is hidden.
            if (customView != null) {
                ((LinearLayout) innerLayout.findViewById(R.id.common_dialog_custom_view_layout))
                        .addView(customView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                innerLayout.findViewById(R.id.common_dialog_custom_view_layout).setVisibility(View.GONE);
            }

            return dialog;
        }

        /**
         * Create and show the dialog
         */
        public CustomDialog show() {
            // Every call builds a new dialog, so repeated show() calls produce separate dialog
            // instances.
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
