/*
 * Builds the account list from AccountStore, with display names shown and user names used to find
 * the current account. A tap runs a MobileLogin with the chosen account's saved password and the
 * stored Last_Token. The logging flag keeps a second tap from starting another login until a
 * callback clears it. On success, AccountStore records the new user name before MainActivity is
 * brought forward. On failure, the screen stays open with a toast.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import lib.common.mobile.app.request.LoginRequestCallback;
import util.DomainUtils2;
import util.StringUtils;

/**
 * Lists the saved accounts; tapping one logs in with it, makes it current and opens the home
 * screen. "Other account" opens the web login page (action 10) when LOGIN_URL is set and valid.
 * The screen that opened this one has already finished, so the result is also RESULT_OK.
 */
public class SwitchAccountActivity extends BaseActivity {

    public List<Account> accounts = new ArrayList<>();
    public ListView accountList;
    /**
     * True while a MobileLogin is in flight. Both callbacks reset it, so taps made during a login
     * are ignored.
     */
    public boolean logging = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_account);

        accountList = findViewById(R.id.switch_account_list);
        findViewById(R.id.switch_account_back).setOnClickListener(v -> finish());
        findViewById(R.id.switch_account_other).setOnClickListener(v -> openLoginPage());

        accounts = AccountStore.getAccounts(this);
        List<String> names = new ArrayList<>();
        String current = AccountStore.getAccountName(this);
        // Stays -1 when the current name matches no saved account, which leaves every row
        // unchecked.
        int checked = -1;
        for (int i = 0; i < accounts.size(); i++) {
            names.add(accounts.get(i).getDisplayName());
            // The match is on user name, not on the display name the row shows.
            if (StringUtils.isEqual(current, accounts.get(i).getUserName())) {
                checked = i;
            }
        }
        accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        accountList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        if (checked >= 0) {
            accountList.setItemChecked(checked, true);
        }
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes accounts directly, because names was filled in the same
                // order.
                switchTo(accounts.get(position));
            }
        });
    }

    /**
     * One login at a time; a failure shows the login error with its code.
     */
    public void switchTo(Account account) {
        if (logging) {
            return;
        }
        logging = true;
        // The token of the previous session, or null if none is stored, is passed to MobileLogin
        // as lastToken.
        String lastToken = AppPreferences.getInstance(this).getString("Last_Token", null);
        new MobileLogin(account.getUserName(), account.getPassword(), lastToken).request(new LoginRequestCallback(this, new LoginRequestCallback.Listener() {
            @Override
            public void onSuccess(MobileLogin result) {
                logging = false;
                // The account becomes current only after the login succeeds, so a failed switch
                // keeps the previous account.
                AccountStore.setCurrentUserName(SwitchAccountActivity.this, account.getUserName());
                setResult(RESULT_OK);
                Intent intent = new Intent(SwitchAccountActivity.this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity in the task to the front and closes
                // the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Throwable error) {
                logging = false;
                String info = getString(R.string.login_faild);
                // A non-empty error message is added in parentheses after the login_faild text.
                // With an empty message, only that text is shown.
                if (!StringUtils.isEmpty(error.getMessage())) {
                    info += "(" + error.getMessage() + ")";
                }
                Toast.makeText(SwitchAccountActivity.this, info, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    public void openLoginPage() {
        String loginUrl = ItvContext.getParm("cn.drarito.api.config.param.LOGIN_URL");
        // The URL must be both non-empty and valid; otherwise the connect-server error is shown
        // and this screen stays open.
        if (!StringUtils.isEmpty(loginUrl) && DomainUtils2.isValidUrl(loginUrl)) {
            Intent intent = new Intent(this, WebFrameActivity.class);
            intent.putExtra("action", WebFrameActivity.ACTION_LOGIN);
            startActivity(intent);
            // This list is finished, so leaving the web login page does not come back to it.
            finish();
        } else {
            Toast.makeText(this, getString(R.string.error_connect_server), Toast.LENGTH_LONG).show();
        }
    }
}
