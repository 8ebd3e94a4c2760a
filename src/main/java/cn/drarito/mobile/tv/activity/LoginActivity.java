/*
 * Logs in with a typed name and password or with a saved account picked from the list
 * SessionManager holds, and both paths reach login(), which sends MobileLogin and checks the
 * per-account results in the reply. ClientAdapter shows SessionManager's client list, refreshed
 * whenever SessionManager reports a change, and the list container is hidden while the list is
 * empty. itemSelected marks a login started from the list: the list's click listener is removed
 * while that login runs and is put back after a failure. Only a successful login that did not
 * start from the list stores the user id that prefills the name field next time.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import util.StringUtils;
import lib.common.mobile.app.account.Account;
import config.AppConfig;
import lib.common.app.main.adapter.ClientAdapter;
import lib.common.mobile.app.request.LoginRequestCallback;
import lib.common.mobile.app.manager.SessionManager;
import cn.drarito.mobile.tv.utils.AppPreferences;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;

import org.json.JSONArray;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public Button loginButton;
    public Button registerButton;
    public EditText usernameEdit;
    public EditText passwordEdit;
    public TextView serviceTelView;
    public ListView clientListView = null;
    public ClientAdapter clientAdapter = null;
    /**
     * Set by a list tap and cleared on every login outcome; in onSuccess it decides whether
     * default_name is updated.
     */
    public boolean itemSelected = false;
    public String defaultName = "";
    /**
     * Gives the anonymous callbacks a Context for toasts and preferences.
     */
    public Context activityContext = this;

    public View stbListView;

    /**
     * Shows the list container only while the adapter has at least one account.
     */
    private void updateStbListVisibility() {
        if (clientAdapter.getCount() > 0) {
            stbListView.setVisibility(View.VISIBLE);
        } else {
            stbListView.setVisibility(View.GONE);
        }
    }

    /**
     * The decor view can be absent before the window is set up; the keyboard is hidden only when
     * the window has a token.
     */
    private void hideKeyboard() {
        View decorView = getWindow().peekDecorView();
        if (decorView != null && decorView.getWindowToken() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }

    /**
     * The adapter is built on SessionManager's list, so position indexes the same account here.
     * itemSelected is set before performClick, which runs onClick and so login, and the listener
     * is then removed so further taps are ignored until a failure attaches it again.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Account savedAccount = SessionManager.getInstance().getClientList().get(position);
            usernameEdit.setText(savedAccount.getUserName());
            passwordEdit.setText(savedAccount.getPassword());
            itemSelected = true;
            loginButton.performClick();
            SessionManager.getInstance().selectClient(savedAccount);
            clientListView.setOnItemClickListener(null);
        }
    };

    private void login(final String username, final String password) {

        // Uses AppConfig.lastToken as the previous token for this request.
        MobileLogin mobileLogin = new MobileLogin(username, password, AppConfig.lastToken);
        mobileLogin.request(new LoginRequestCallback(LoginActivity.this, new LoginRequestCallback.Listener() {

            @Override
            public void onFailure(Throwable reason) {
                itemSelected = false;
                clientListView.setOnItemClickListener(itemClickListener);
            }

            @Override
            public void onSuccess(MobileLogin result) {
                // 验证各个账号是否正确
                JSONArray loginLog = result.getLog();
                try {
                    for (int i = 0; i < loginLog.length(); i++) {
                        int ok = loginLog.getJSONObject(i).optInt("ok", 0);
                        if (ok != 1) {
                            Toast.makeText(activityContext, getString(R.string.error_login_password),
                                    Toast.LENGTH_SHORT).show();
                            itemSelected = false;
                            clientListView.setOnItemClickListener(itemClickListener);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stores the session's user id from ItvContext, not the typed text, and only for
                // logins not started from the list.
                if (!itemSelected) {
                    AppPreferences.getInstance(activityContext).putString("default_name",
                            ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
                }
                itemSelected = false;
            }

        }));
    }

    private void init() {

        loginButton = findViewById(R.id.login_button);
        registerButton = findViewById(R.id.register_button);
        usernameEdit = findViewById(R.id.login_username_edit);
        passwordEdit = findViewById(R.id.login_password_edit);
        serviceTelView = findViewById(R.id.login_txt_tel);

        stbListView = findViewById(R.id.stb_list);
        clientListView = findViewById(R.id.client_list);
        clientAdapter = new ClientAdapter(LoginActivity.this, SessionManager.getInstance().getClientList());
        // Keeps the list and its container in step when SessionManager adds or removes accounts.
        SessionManager.getInstance().setListChangeListener(new SessionManager.ListChangeListener() {

            @Override
            public void onChanged() {
                clientAdapter.notifyDataSetChanged();

                updateStbListVisibility();
            }
        });
        clientListView.setAdapter(clientAdapter);
        clientListView.setOnItemClickListener(itemClickListener);

        String tel = ItvContext.getParm("cn.drarito.api.config.parm.SERVICE_PHONE");
        // The service phone line appears only when one is configured.
        if (!StringUtils.isEmpty(tel)) {
            serviceTelView.setText(getString(R.string.login_txt_tel) + tel);
            serviceTelView.setVisibility(View.VISIBLE);
        } else {
            serviceTelView.setVisibility(View.GONE);
        }
        usernameEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        // The keyboard action on the password field trims both fields before the empty check,
        // hides the keyboard either way and returns false so default handling still runs.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String username = usernameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                if (!("".equals(username) || "".equals(password))) {
                    login(username, password);
                } else {
                    Toast.makeText(activityContext, getString(R.string.error_login_password), Toast.LENGTH_SHORT)
                            .show();
                }
                hideKeyboard();
                return false;
            }
        });

        // A stored default name fills the name field and moves focus to the password.
        defaultName = AppPreferences.getInstance(activityContext).getString("default_name", "");
        if(!"".equals(defaultName)) {
            usernameEdit.setText(defaultName);
            passwordEdit.requestFocus();
        }

        loginButton.setOnClickListener(LoginActivity.this);
        registerButton.setOnClickListener(LoginActivity.this);

        // Sets the container's first visibility; later changes come through the list change
        // listener.
        updateStbListVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        init();

    }

    /**
     * Only the login button is handled here, and its values are not trimmed, so a name of only
     * spaces passes the empty check.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            String username = usernameEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            if (!("".equals(username) || "".equals(password))) {
                login(username, password);
            } else {
                Toast.makeText(activityContext, getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
