/*
 * Helpers for the soft keyboard and for SweetAlertDialog popups. The keyboard is hidden only when
 * the visible window area is well short of the root view's height, and is shown on request for a
 * target view. Dialogs are created with a title and optionally shown; the changeDialogType
 * overloads funnel into the four-argument version, which changes a dialog only while it is
 * showing.
 */
package com.telvario.india.gpstracker.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvario.india.gpstracker.R;

/**
 * View辅助类
 *
 */

public class ViewUtil {
    /**
     * 根据 rootView 判断虚拟键盘是否已显示，如果显示则隐藏
     * @param rootView
     * @param context
     */
    public static void hideKeyboardIfShown(View rootView, Context context) {
        // A null root does nothing, so callers need not check before calling.
        if (rootView != null) {
            Rect r = new Rect();
            //获取屏幕的可视区域
            rootView.getWindowVisibleDisplayFrame(r);
            //获取根视图的高度
            int screenHeight = rootView.getHeight();
            // The part of the root view below the visible frame's bottom edge, in pixels. For
            // example, a height of 1920 with r.bottom at 1100 gives 820, so the keyboard is
            // hidden.
            int heightDiff = screenHeight - r.bottom;
            // Differences of 150 pixels or less are treated as no keyboard shown, and nothing is
            // done.
            if (heightDiff > 150) {
                //说明键盘是弹出状态
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
    }

    /**
     * 显示键盘
     * @param target
     * @param context
     */
    public static void showKeyboard(View target, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request, not a forced show; the target view normally needs focus for
        // the keyboard to appear.
        imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 创建SweetAlertDialog
     * @param context 上下文
     * @param dialogType 类型
     * @param content 文字内容
     * @param isShow 是否显示Dialog
     * @return SweetAlertDialog
     */
    public static SweetAlertDialog createDialog(Context context, int dialogType, String content, boolean isShow) {
        // The content is set as the title text; when isShow is false, the caller must show the
        // dialog later.
        SweetAlertDialog dialog = new SweetAlertDialog(context, dialogType);
        dialog.setTitleText(content);
        if (isShow) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * 改变Dialog类型
     * @param dialog SweetAlertDialog
     * @param type 类型
     */
    public static void changeDialogType(SweetAlertDialog dialog, int type) {
        // Passes an empty string, so changing only the type also clears the current title.
        changeDialogType(dialog, type, "");
    }

    public static void changeDialogType(SweetAlertDialog dialog, int type, String content) {
        // A color of 0 tells the full version to leave the confirm button's background as it is.
        changeDialogType(dialog, type, content, 0);
    }

    /**
     * 改变Dialog类型
     * @param dialog dialog
     * @param type 类型
     * @param content 文本
     * @param buttonBackgroundColor 按钮背景颜色 （注意：是color，不是colorID）
     */
    public static void changeDialogType(SweetAlertDialog dialog, int type, String content, int buttonBackgroundColor) {
        // A dialog that is null or not showing is left unchanged, and no error is raised.
        if (dialog != null && dialog.isShowing()) {
            dialog.changeAlertType(type);
            dialog.setTitleText(content);
            // Because 0 means "no change", fully transparent black cannot be applied as a button
            // color.
            if (buttonBackgroundColor != 0) {
                // The button is looked up by id in the dialog's layout; if no view has that id,
                // the color change is skipped.
                View v = dialog.findViewById(R.id.confirm_button);
                if (v != null) {
                    v.setBackgroundColor(buttonBackgroundColor);
                }
            }
        }
    }
}
