/*
 * Builds and shows the app's AlertDialogs: playback error prompts, error-code prompts, confirm,
 * login, language and package lists, and a hidden settings panel that switches the resource domain
 * and a security flag. The two button factories wire the positive button to the listener's
 * leftBtnClick and the negative button to rightBtnClick. They style the buttons once the dialog
 * shows. showPlayError picks button labels and message text from the exception's display code. The
 * settings panel shares the static backDoorDialog with its click handlers, which save "res_domain"
 * and restart the app. The error-code dialogs go through buildCodeDialog and getErrorMessage and
 * report back to a ConfirmListener.
 */
package cn.drarito.mobile.tv.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.drarito.framework.base.util.Utils;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.exception.VideoException;
import config.AppConfig;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.BackDoorAdapter;
import cn.drarito.mobile.tv.base.BaseActivity;
import cn.drarito.mobile.tv.base.BaseWebActivity;
import cn.drarito.mobile.tv.bi.HeartBeatComponent;
import cn.drarito.mobile.tv.widget.MessageDialog;
import cn.drarito.mobile.tv.widget.PlayErrorDialogHandler;
import cn.drarito.mobile.tv.widget.RemoteNetworkDisconnectDialog;
import cn.drarito.mobile.tv.widget.StbListDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.StringUtils;
import content.ContentType;
import core.app.client.main.login.LoginHelper;
import time.DateFormats;

public class DialogHelper {


    /**
     * Set by createBackDoorDialog and dismissed by applyDomainFromInput and onDomainItemClick.
     * Those handlers dereference it without a check, so they must only run from a panel built by
     * createBackDoorDialog. Only the most recently built panel is kept here.
     */
    public static AlertDialog backDoorDialog;

    /**
     * Only a BaseWebActivity has a web view cache to drop; any other activity is left untouched.
     * Both domain-switch handlers call this just before restarting the app.
     */
    public static void clearWebCache(Activity activity) {
        if (activity instanceof BaseWebActivity) {
            ((BaseWebActivity) activity).clearWebViewCache();
        }
    }

    /**
     * The dialog is built but not shown, and back cannot close it. Styling waits for the
     * OnShowListener because AlertDialog.getButton has no buttons to return until the dialog has
     * been shown.
     */
    public static AlertDialog createSingleButtonDialog(Context context, String okBtnText, MessageDialog.DialogClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton(okBtnText, (d, which) -> onSinglePositiveClick(listener, d, which))
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(d -> styleSingleButton(dialog, d));
        return dialog;
    }

    /**
     * The first label is the positive button, which calls leftBtnClick; the second is the negative
     * button, which calls rightBtnClick. showPlayError passes the cancel label first, so in its
     * dialogs leftBtnClick belongs to the cancel-labelled button.
     */
    public static AlertDialog createTwoButtonDialog(Context context, String okBtnText, String cancelBtnText, MessageDialog.DialogClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton(okBtnText, (d, which) -> onDoublePositiveClick(listener, d, which))
                .setNegativeButton(cancelBtnText, (d, which) -> onDoubleNegativeClick(listener, d, which))
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(d -> styleTwoButtons(dialog, d));
        return dialog;
    }

    public static AlertDialog createBackDoorDialog(Activity activity) {
        WeakReference<Activity> reference = new WeakReference<>(activity);
        // The reference wraps a parameter that is still held, so get() is null here only when null
        // was passed in.
        if (reference.get() == null) {
            return null;
        }
        Activity activity1 = reference.get();
        // Inflated without a parent because the view only becomes dialog content through setView
        // below.
        View view = LayoutInflater.from(reference.get()).inflate(R.layout.layout_back_door, null, false);
        RecyclerView rv = view.findViewById(R.id.bd_recycleView);
        EditText editText = view.findViewById(R.id.bd_edit_text);
        TextView textView = view.findViewById(R.id.bd_current_domain);
        Button clearCopyrightBtn = view.findViewById(R.id.clearCopyrightBtn);
        clearCopyrightBtn.setOnClickListener(v -> clearCopyrightData(activity1, activity, v));
        AppPreferences preferences = AppPreferences.getInstance(activity1);
        // With no stored override the default is null, so the "Current:" label keeps its layout
        // text.
        String resDomainString = preferences.getString("res_domain", null);
        if (!StringUtils.isEmpty(resDomainString)) {
            textView.setText("Current:" + resDomainString);
        }

        Button button = view.findViewById(R.id.bd_ok_btn);
        button.setOnClickListener(v -> applyDomainFromInput(editText, activity1, v));
        CheckBox disableSecureCheckBox = view.findViewById(R.id.disableSecure);
        // The checkbox starts from the in-memory flag, not from the stored "disableSecure"
        // preference.
        disableSecureCheckBox.setChecked(AppConfig.disableSecure);
        disableSecureCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onDisableSecureChanged(activity1, buttonView, isChecked));
        rv.setLayoutManager(new LinearLayoutManager(activity1, LinearLayoutManager.VERTICAL, false));
        // Rows come from buildDomainList; tapping a row stores that row's id as the new domain.
        BaseQuickAdapter adapter = new BackDoorAdapter(R.layout.item_back_door_item, buildDomainList());
        rv.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view1, position) -> onDomainItemClick(activity1, adapter1, view1, position));
        // Stored in the static field before returning so the click handlers can dismiss this same
        // dialog.
        AlertDialog alertDialog = backDoorDialog = new AlertDialog.Builder(activity1)
                .setView(view)
                .create();
        // Outside taps do not close the panel; the builder's default still lets back close it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Returns two entries in a fixed order, first a page bundled in the app's assets and then a
     * test-server page. Each name is the label shown in the row. Each id is the address that
     * onDomainItemClick saves as "res_domain".
     */
    public static ArrayList<GroupInfo> buildDomainList() {
        ArrayList<GroupInfo> ret = new ArrayList<>();
        GroupInfo localGroupInfo = new GroupInfo();
        localGroupInfo.setName("\u672c\u5730\u8d44\u6e90:");
        String localAssert = "file:///android_asset/default/index.html#/";
        localGroupInfo.setId(localAssert);
        ret.add(localGroupInfo);
        GroupInfo debugGroupInfo = new GroupInfo();
        debugGroupInfo.setName("\u6d4b\u8bd5\u73af\u5883:");
        debugGroupInfo.setId("http://epg.test.example/wap/index.html#/");
        ret.add(debugGroupInfo);
        return ret;
    }

    /**
     * The button index is ignored. leftBtnClick runs while the dialog is still showing, and cancel
     * comes afterwards, so the cancel also reaches any OnCancelListener.
     */
    public static void onSinglePositiveClick(MessageDialog.DialogClickListener listener, DialogInterface dialog, int i) {
        listener.leftBtnClick(dialog);
        dialog.cancel();
    }

    public static void onDoublePositiveClick(MessageDialog.DialogClickListener listener, DialogInterface dialog, int i) {
        listener.leftBtnClick(dialog);
        dialog.cancel();
    }

    /**
     * Same order as the positive handlers, but it reports to rightBtnClick.
     */
    public static void onDoubleNegativeClick(MessageDialog.DialogClickListener listener, DialogInterface dialog, int i) {
        listener.rightBtnClick(dialog);
        dialog.cancel();
    }

    /**
     * Both parameters refer to the dialog being shown; only the first is used. DialogButton is
     * applied after show, which is the earliest point the button exists.
     */
    public static void styleSingleButton(AlertDialog dialog, DialogInterface dialog1) {
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextAppearance(R.style.DialogButton);
    }

    /**
     * The negative button exists only because createTwoButtonDialog set one, so this method suits
     * that factory alone.
     */
    public static void styleTwoButtons(AlertDialog dialog, DialogInterface dialog1) {
        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextAppearance(R.style.DialogButton);
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextAppearance(R.style.DialogButton);
    }

    /**
     * Both Activity parameters receive the same object from createBackDoorDialog. "guide_showed"
     * is reset to false even when deleting "shorts_copyright_sp" fails. The toast has one text for
     * failure and another for success, and the success text gets an extra suffix.
     */
    public static void clearCopyrightData(Activity activity1, Activity activity, View v) {
        boolean rst = Utils.deleteSharedPreferencesFile(activity1, "shorts_copyright_sp");
        AppPreferences.getInstance(activity).putBoolean("guide_showed", false);
        Toast.makeText(activity1, "\u5220\u9664" + (rst ? "\u6210\u529f!" : "\u5931\u8d25!") + (rst ? ",\u8bf7\u91cd\u542fapp" : ""), Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty input does nothing, and the panel stays open. Otherwise the steps run in this order:
     * store the typed text, close the panel, clear the web cache, and restart. Without a launch
     * intent the new domain is still saved, but the current activity keeps running.
     */
    public static void applyDomainFromInput(EditText editText, Activity activity1, View v) {
        if (!StringUtils.isEmptyText(editText.getText())) {
            AppPreferences.getInstance(activity1).putString("res_domain", String.valueOf(editText.getText()));
            backDoorDialog.dismiss();
            clearWebCache(activity1);
            Intent intent = activity1.getPackageManager().getLaunchIntentForPackage(activity1.getPackageName());
            if (intent != null) {
                // CLEAR_TOP followed by finishing this activity brings the app back through its
                // launch activity instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity1.startActivity(intent);
                activity1.finish();
            }
        }
    }

    /**
     * The change applies at once through the static AppConfig flag and is also saved under
     * "disableSecure". buttonView is unused.
     */
    public static void onDisableSecureChanged(Activity activity1, CompoundButton buttonView, boolean isChecked) {
        AppConfig.disableSecure = isChecked;
        AppPreferences.getInstance(activity1).putBoolean("disableSecure", isChecked);
    }

    /**
     * Does the same as applyDomainFromInput for a list row. The difference is that it stops
     * HeartBeatComponent before restarting, and it does so only when a launch intent exists.
     */
    public static void onDomainItemClick(Activity activity1, BaseQuickAdapter adapter1, View view1, int position) {
        GroupInfo info = (GroupInfo) adapter1.getItem(position);
        AppPreferences.getInstance(activity1).putString("res_domain", info.getId());
        backDoorDialog.dismiss();
        clearWebCache(activity1);
        Intent intent = activity1.getPackageManager().getLaunchIntentForPackage(activity1.getPackageName());
        if (intent != null) {
            HeartBeatComponent.INSTANCE.stop();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity1.startActivity(intent);
            activity1.finish();
        }
    }

    /**
     * Builds and shows a non-cancelable playback error dialog whose PlayErrorDialogHandler
     * receives the button clicks. The display code picks the branch. A non-empty customError
     * replaces the default text in every branch except code 101508. Some branches build the dialog
     * themselves; the rest only choose text and leave the dialog null for the common retry dialog
     * at the end.
     */
    public static void showPlayError(final Activity baseActivity,
                                     final VideoBaseInfo videoBaseInfo,
                                     final VideoException videoException,
                                     final String customError) {
        AlertDialog dialog = null;
        int errorCode = videoException.getDisplayCode();
        String error = customError;

        MessageDialog.DialogClickListener listener = new PlayErrorDialogHandler(baseActivity, videoBaseInfo,
                videoException);
        // Codes 202022, 302022 and 101651 only pick their default text, so they end in the
        // cancel/retry dialog built after the switch.
        switch (errorCode) {
            case 202022:
            case 302022:
                if (StringUtils.isEmpty(error)) {
                    error = baseActivity.getString(R.string.error__2022);
                }
                break;
            case 101651:
                if (StringUtils.isEmpty(error)) {
                    error = baseActivity.getString(R.string.error_101651);
                }
                break;
            case 101508:
            case 202013:
            case 202014:
            case 202015:
            case 202016:
            case 202017:
            case 210102:
            case 210301:
            case 302013:
            case 302014:
            case 302015:
            case 302016:
            case 302017:
                // A single button labelled cancel, which calls leftBtnClick.
                dialog = createSingleButtonDialog(baseActivity, baseActivity.getString(R.string.btn_cancel), listener);
                // 101508 always uses its own text, even when customError is set.
                if (errorCode == 101508) {
                    error = baseActivity.getString(R.string.error__508);
                } else if (errorCode > 202017 && errorCode < 302013) {
                    if (StringUtils.isEmpty(customError)) {
                        error = baseActivity.getString(R.string.error__301);
                    }
                } else {
                    if (StringUtils.isEmpty(customError)) {
                        error = baseActivity.getString(R.string.error__no_play);
                    }
                }
                // Example: a live item named "News" with number 5, code 202013 and no custom text
                // gives "News(5)<br/>", then the no_play text, then "<br/>(202013)". The message
                // is rendered as HTML.
                if (videoBaseInfo.getType() == ContentType.LIVE
                        || videoBaseInfo.getType() == ContentType.VIRTUAL_LIVE) {
                    error = videoBaseInfo.getName() + "(" + videoBaseInfo.getNumber() + ")<br/>" + error + "<br/>(" + errorCode + ")";
                } else {
                    error = videoBaseInfo.getName() + "<br/>" + error + "<br/>(" + errorCode + ")";
                }
                dialog.setMessage(StringUtils.fromHtml(error));
                break;
            case 202036:
            case 202034:
            case 202054:
            case 202053:
            case 202056:
            case 202057:
                // Button choice: 202057, or an empty self domain, gives a single OK button. 202054
                // gets a cancel button plus a "more options" button only when the MORE_OPTIONS
                // parameter is set. 202036 gets a cancel button plus an order button only when an
                // order URL is set. 202034, 202053 and 202056 always get cancel and order.
                if (errorCode == 202057 || StringUtils.isEmpty(ItvContext.getSelfDomain())) {
                    dialog = createSingleButtonDialog(baseActivity, baseActivity.getString(R.string.btn_ok), listener);
                } else if (errorCode == 202054) {
                    String moreOptions = ItvContext.getParam("cn.drarito.api.config.param.MORE_OPTIONS");
                    if (!StringUtils.isEmpty(moreOptions)) {
                        dialog = createTwoButtonDialog(baseActivity, baseActivity.getString(R.string.btn_cancel),
                                baseActivity.getString(R.string.more_options_btn), listener);
                    } else {
                        dialog = createSingleButtonDialog(baseActivity, baseActivity.getString(R.string.btn_cancel), listener);
                    }
                } else if (errorCode == 202036) {
                    String orderUrl = ItvContext.getParam("cn.drarito.api.config.parm.PACKAGE_ORDER_URL");
                    if (StringUtils.isEmpty(orderUrl)) {
                        dialog = createSingleButtonDialog(baseActivity, baseActivity.getString(R.string.btn_ok), listener);
                    } else {
                        dialog = createTwoButtonDialog(baseActivity, baseActivity.getString(R.string.btn_cancel), baseActivity.getString(R.string.btn_order), listener);
                    }
                } else {
                    dialog = createTwoButtonDialog(baseActivity, baseActivity.getString(R.string.btn_cancel), baseActivity.getString(R.string.btn_order), listener);
                }

                // Default texts in this branch are joined with "\n" and set as plain text; the
                // custom-text branch below uses HTML.
                if (StringUtils.isEmpty(error)) {
                    if (errorCode == 202053) {
                        error = baseActivity.getString(R.string.mpt2053_permission_denied);
                    } else if (errorCode == 202036) {
                        error = baseActivity.getString(R.string.error_2036);
                    } else if (errorCode == 202034) {
                        error = baseActivity.getString(R.string.error_2034);
                    } else if (errorCode == 202054) {
                        error = baseActivity.getString(R.string.mpt2054_permission_denied);
                    } else if (errorCode == 202056) {
                        error = baseActivity.getString(R.string.download_permission_202056);
                    } else {
                        // The exception object is the one handed to the listener above, so the
                        // listener sees this play-kind change when a button is pressed.
                        videoException.setPk(PlayUrl.PlayKindType.DOWNLOAD.value);
                        error = baseActivity.getString(R.string.copyright_expired);
                    }
                    // 202057 skips the name, number and code prefix and keeps only its text.
                    if (errorCode != 202057) {
                        error = videoBaseInfo.getName() + "(" + videoBaseInfo.getNumber() + ")\n" +
                                error + "\n(" + videoException.getDisplayCode();
                    }

                    // The IP is added only when known; the closing bracket follows either way.
                    if (!StringUtils.isEmpty(videoException.getClientIp())) {
                        error = error + ", IP:" + videoException.getClientIp();
                    }
                    error = error + ")";
                    dialog.setMessage(error);
                } else {
                    // For 202057 the custom text is shown as given, without the name or code.
                    if (errorCode != 202057) {
                        if (videoBaseInfo.getType() == ContentType.LIVE
                                || videoBaseInfo.getType() == ContentType.VIRTUAL_LIVE) {

                            // error equals customError in this branch, because that is why the
                            // default-text path was skipped.
                            error = videoBaseInfo.getName() + "(" + videoBaseInfo.getNumber() + ")<br/>" + customError + "<br/>(" + videoException.getDisplayCode() + ", IP:" + videoException.getClientIp() + ")";
                        } else {
                            error = videoBaseInfo.getName() + "<br/>" + customError + "<br/>(" + videoException.getDisplayCode() + ", IP:" + videoException.getClientIp() + ")";
                        }
                    }
                    dialog.setMessage(StringUtils.fromHtml(error));
                }
                break;

            // Only the text is chosen here, and the dialog is built below. The 655 check reads
            // getErrorCode, not the display code used by the switch.
            default:
                if (StringUtils.isEmpty(error)) {
                    // 655: permission error
                    if (videoException.getErrorCode() == 655) {
                        error = baseActivity.getString(R.string.error_permission);
                    } else {
                        error = baseActivity.getString(R.string.error_519999);
                    }
                }
                break;
        }
        // Example: a film named "Movie" with code 101651 and no custom text becomes "Movie<br/>",
        // then error_101651, then "<br/>(101651)". It gets cancel (leftBtnClick) and retry
        // (rightBtnClick) buttons.
        if (dialog == null) {
            if (videoBaseInfo.getType() == ContentType.LIVE
                    || videoBaseInfo.getType() == ContentType.VIRTUAL_LIVE) {

                error = videoBaseInfo.getName() + "(" + videoBaseInfo.getNumber() + ")<br/>" + error + "<br/>(" + errorCode + ")";
            } else {
                error = videoBaseInfo.getName() + "<br/>" + error + "<br/>(" + errorCode + ")";
            }
            dialog = createTwoButtonDialog(baseActivity,
                    baseActivity.getString(R.string.btn_cancel), baseActivity.getString(R.string.retry), listener);
            dialog.setMessage(StringUtils.fromHtml(error));
        }
        // Applied last, so every branch ends up with a dialog that back cannot close.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns the popup unshown; the caller decides when to show it.
     */
    public static RemoteNetworkDisconnectDialog createActionPopup(Activity activity, MessageDialog.DialogClickListener listener) {
        return new RemoteNetworkDisconnectDialog(activity, listener);
    }

    /**
     * Unlike most methods here, this one shows the dialog at once and does not return it.
     */
    public static void showMenuDialog(Activity context, StbListDialog.StbConnectCallback callback) {
        StbListDialog dialog = new StbListDialog(context, callback);
        dialog.show();
    }

    /**
     * Two-button confirm dialog, not yet shown: confirmText runs leftBtnClick, cancel runs
     * rightBtnClick. The caller sets the message.
     */
    public static AlertDialog createConfirmDialog(Context context, String confirmText, MessageDialog.DialogClickListener listener) {
        return createTwoButtonDialog(context, confirmText, context.getString(R.string.btn_cancel), listener);
    }

    /**
     * The same with an OK button.
     */
    public static AlertDialog createConfirmDialog(Context context, MessageDialog.DialogClickListener listener) {
        return createConfirmDialog(context, context.getString(R.string.btn_ok), listener);
    }

    /**
     * Login dialog, not yet shown. The callback may be null.
     */
    public static LoginHelper createLoginDialog(Activity activity, LoginHelper.LoginCallback callback, boolean cancelable) {
        return new LoginHelper(activity, callback, cancelable);
    }

    /**
     * Cancelable login dialog whose outcome nobody waits for.
     */
    public static Dialog createDialog(Activity activity) {
        return createLoginDialog(activity, null, true);
    }

    /**
     * Text shown for an error code: the server's translation of the code, or the connection error
     * text, followed by the code in brackets. A message that is not a code is shown as it is.
     */
    private static String getErrorMessage(Context context, String code) {
        // Example: an empty code gives the connection error text with no code. "1002" translated
        // as "Timeout" gives "Timeout(1002)". "1002" with no translation gives the connection text
        // followed by "(1002)". "-1" does not match the digits-only pattern and is shown as is.
        if (StringUtils.isEmpty(code)) {
            return context.getString(R.string.error_connect_server);
        }
        if (!code.matches("\\d+")) {
            return code;
        }
        String text = Globalization.getInstance().obtaionCode(context, code);
        if (StringUtils.isEmpty(text)) {
            text = context.getString(R.string.error_connect_server);
        }
        return text + "(" + code + ")";
    }

    /**
     * Dialog for an error code (usually the message of a failed login). Both listener methods get
     * the code back: the positive button calls onConfirm, the negative button and a cancel call
     * onCancel.
     */
    private static AlertDialog buildCodeDialog(Activity activity, final String code, int positiveRes, int negativeRes,
                                               final ConfirmListener listener, boolean cancelable) {
        // With a null listener the buttons only close the dialog. A button press dismisses rather
        // than cancels, so a single action never reaches both onConfirm and onCancel.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(getErrorMessage(activity, code))
                .setPositiveButton(positiveRes, (d, which) -> {
                    if (listener != null) {
                        listener.onConfirm(code);
                    }
                })
                .setNegativeButton(negativeRes, (d, which) -> {
                    if (listener != null) {
                        listener.onCancel(code);
                    }
                })
                .setOnCancelListener(d -> {
                    if (listener != null) {
                        listener.onCancel(code);
                    }
                })
                .create();
        dialog.setCancelable(cancelable);
        // Outside taps never close it, whatever cancelable says.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Retry/cancel dialog for an error code, not yet shown.
     */
    public static AlertDialog createErrorDialog(Activity activity, String code, ConfirmListener listener, boolean cancelable) {
        return buildCodeDialog(activity, code, R.string.retry, R.string.btn_cancel, listener, cancelable);
    }

    /**
     * Shows a retry/cancel dialog for an error code; back does not close it.
     */
    public static AlertDialog showErrorDialog(Activity activity, String code, ConfirmListener listener) {
        AlertDialog dialog = createErrorDialog(activity, code, listener, false);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a retry/cancel dialog for an error code; back counts as cancel.
     */
    public static AlertDialog showRetryDialog(Activity activity, String code, ConfirmListener listener) {
        AlertDialog dialog = createErrorDialog(activity, code, listener, true);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a yes/no dialog for an error code; back counts as no.
     */
    public static AlertDialog showConfirmDialog(Activity activity, String code, ConfirmListener listener) {
        AlertDialog dialog = buildCodeDialog(activity, code, R.string.yes, R.string.no, listener, true);
        dialog.show();
        return dialog;
    }

    /**
     * Shows an OK/cancel dialog for an error code; back counts as cancel.
     */
    public static AlertDialog showMessage(Activity activity, String code, ConfirmListener listener) {
        AlertDialog dialog = buildCodeDialog(activity, code, R.string.btn_ok, R.string.btn_cancel, listener, true);
        dialog.show();
        return dialog;
    }

    /**
     * Single-choice list of the languages this build offers: English always, Thai, Burmese and
     * Chinese when enabled. Each is named in its own language. Choosing one stores it under
     * "language", applies it to AppConfig and recreates the activity so its texts reload.
     */
    public static AlertDialog createLanguageDialog(final Activity activity) {
        // English always comes first, followed by Thai, Burmese and Chinese in that order when
        // their flags are set.
        final List<String> languages = new ArrayList<>();
        languages.add("en");
        if (AppConfig.thaiEnabled) {
            languages.add("th");
        }
        if (AppConfig.burmeseEnabled) {
            languages.add("my");
        }
        if (AppConfig.chineseEnabled) {
            languages.add("zh");
        }
        // Falls back to the system language when nothing is stored. A language that is not in the
        // list leaves checked at -1, so no row is preselected.
        String current = AppPreferences.getInstance(activity).getString(AppPreferences.KEY_LANGUAGE,
                LocaleUtil.getSystemLanguage());
        String[] names = new String[languages.size()];
        int checked = -1;
        for (int i = 0; i < languages.size(); i++) {
            // Example: with Thai and Chinese enabled and "zh" stored, the list is en, th, zh and
            // checked becomes 2. Each name comes from Locale.getDisplayLanguage in that same
            // locale.
            Locale locale = new Locale(languages.get(i));
            names[i] = locale.getDisplayLanguage(locale);
            if (languages.get(i).equals(current)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.language)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    String language = languages.get(which);
                    dialog.dismiss();
                    AppPreferences.getInstance(activity).putString(AppPreferences.KEY_LANGUAGE, language);
                    AppConfig.setLanguage(language);
                    activity.recreate();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }

    /**
     * Lists packages with their expiry date (rows are android.R.layout.simple_list_item_2). A
     * package tap goes to the listener; the OK button closes the dialog.
     */
    public static AlertDialog createPackageDialog(Context context, List<PackageInfo> packages, AdapterView.OnItemClickListener listener) {
        ArrayAdapter<PackageInfo> adapter = new ArrayAdapter<PackageInfo>(context,
                android.R.layout.simple_list_item_2, android.R.id.text1, packages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 from the item's toString, and the next line replaces
                // that with the package name.
                View view = super.getView(position, convertView, parent);
                PackageInfo info = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(info.getName());
                TextView expiry = view.findViewById(android.R.id.text2);
                // A package without an expiration time shows an empty second line; otherwise the
                // date is formatted by DateFormats.isoDate().
                expiry.setText(info.getExpirationTime() == null ? ""
                        : DateFormats.isoDate().format(info.getExpirationTime()));
                return view;
            }
        };
        // The listener receives the tapped row's position in packages. Nothing here closes the
        // dialog on a tap, so only OK closes it.
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.package_tips_title)
                .setView(listView)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }

    /**
     * Two outcomes of an error-code dialog; both get the code (or message) the dialog was built
     * with.
     */
    public interface ConfirmListener {
        /**
         * Reached from the positive button of a buildCodeDialog dialog.
         */
        void onConfirm(String message);

        /**
         * Reached from the negative button and, when the dialog is cancelable, from back.
         */
        void onCancel(String message);
    }

}
