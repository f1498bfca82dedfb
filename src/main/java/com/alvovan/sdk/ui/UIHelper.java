package com.alvovan.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovan.sdk.R;
import com.alvovan.sdk.core.PDGCore;

/**
 * Shared screen helpers: loading views, dialogs, screen changes and view lookups.
 */
public class UIHelper {

    /**
     * Starts target and finishes root, so Back does not return to root.
     */
    public static void changeActivity(Activity root, Class<?> target) {
        changeActivity(root, target, null);
    }

    public static void changeActivity(Activity root, Class<?> target, Bundle args) {
        openActivity(root, target, args);
        root.finish();
    }

    /**
     * A message with one button that only closes the dialog.
     */
    public static void createDialog(Activity root, String message, String button) {
        createDialog(root, message, button, null);
    }

    /**
     * A message with one button; onOk, when given, runs after the button closes the dialog.
     */
    public static void createDialog(Activity root, String message, String button, Runnable onOk) {
        createCustomDialog(root, message, button, null, onOk, null);
    }

    public static void createCustomDialog(Activity root, String message, String button, Runnable onOk) {
        createCustomDialog(root, message, button, null, onOk, null);
    }

    public static void createCustomDialog(Activity root, String message, String yes, String no, Runnable onYes) {
        createCustomDialog(root, message, yes, no, onYes, null);
    }

    /**
     * The dialog can only be closed by its buttons. "no" may be null for a single-button dialog.
     */
    public static void createCustomDialog(Activity root, String message, String yes, String no,
                                          final Runnable onYes, final Runnable onNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(root)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yes, run(onYes));
        if (no != null) {
            builder.setNegativeButton(no, run(onNo));
        }
        builder.show();
    }

    /**
     * A full-screen spinner laid over the activity; it also swallows taps. Callers hide it with
     * View.GONE.
     */
    public static View createLoading(Activity root) {
        FrameLayout overlay = new FrameLayout(root);
        overlay.setBackgroundColor(0x66000000);
        overlay.setClickable(true);
        overlay.addView(new ProgressBar(root), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /**
     * A shown, non-cancelable spinner dialog. Callers dismiss it.
     */
    public static Dialog createLoadingDialog(Activity root) {
        Dialog dialog = new Dialog(root);
        dialog.setContentView(new ProgressBar(root));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void createShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static Button getButton(Activity root, int id) {
        return root.findViewById(id);
    }

    /**
     * A list of the stored countries. The picked name goes to nameId, its calling code to codeId.
     */
    public static void getCountrySelector(final Activity root, final int nameId, final int codeId) {
        final ArrayAdapter<String> adapter = PDGCore.instance().Country()
                .createAdapter(root, android.R.layout.simple_list_item_1);
        new AlertDialog.Builder(root)
                .setTitle(R.string.txt_select_country)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = adapter.getItem(which);
                        getTextView(root, nameId).setText(name);
                        getTextView(root, codeId).setText(PDGCore.instance().Country().getCallingCode(name));
                    }
                })
                .show();
    }

    public static TextView getTextView(Activity root, int id) {
        return root.findViewById(id);
    }

    public static View getView(Activity root, int id) {
        return root.findViewById(id);
    }

    /**
     * Masks every character but the last four: "81234567" gives "****4567".
     */
    public static String hidePhoneNumber(String phone) {
        int shown = Math.min(4, phone.length());
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < phone.length() - shown; i++) {
            masked.append('*');
        }
        return masked.append(phone.substring(phone.length() - shown)).toString();
    }

    /**
     * Starts target and keeps root open beneath it.
     */
    public static void openActivity(Activity root, Class<?> target) {
        openActivity(root, target, null);
    }

    public static void openActivity(Activity root, Class<?> target, Bundle args) {
        Intent intent = new Intent(root, target);
        if (args != null) {
            intent.putExtras(args);
        }
        root.startActivity(intent);
    }

    /**
     * Flips the field between hidden and shown text, keeping the cursor at the end.
     */
    public static void toggleShowPassword(Activity root, int id) {
        EditText field = root.findViewById(id);
        boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
        field.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
        field.setSelection(field.getText().length());
    }

    private static DialogInterface.OnClickListener run(final Runnable action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        };
    }
}
