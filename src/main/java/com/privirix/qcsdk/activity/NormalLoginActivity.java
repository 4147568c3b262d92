/*
 * Drives a login screen with a password mode and an SMS-code mode that share one secure input
 * field. switchMode retargets that field's input type, hint and icon, and shows or hides the
 * widgets of each mode. Input is checked locally: the account must be an optional plus followed by
 * digits, and the secret must be a password of the allowed format or six digits. Only then is
 * QCAccountManager asked to log in or to send a code. Cached accounts from QCAccountManager
 * prefill the form and feed a drop-down PopupWindow whose adapter reads the cache live, so the
 * list must be notified after the cache changes.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.CountdownButton;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 【NormalLoginActivity】<br/>
 * ... 标准的登录流程，账号、密码和验证码的合法性检查在本类中完成
 */
public class NormalLoginActivity extends QCBaseActivity {
	/**
	 * Values come from the "mode" intent extra or the two switch buttons; switchMode stores any
	 * other value in mMode unchanged, and onClickLoginButton then treats it like code mode.
	 */
	public final static int ModePwd  = 0;
	public final static int ModeCode = 1;

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Read by the login checks to pick the password or code rules, and by onConfigurationChanged
	 * to restore the mode on the reloaded views.
	 */
	private int mMode = ModePwd; // 标识当前模式

	/**
	 * Has no list of its own; every method asks QCAccountManager's cache, so counts and rows
	 * always reflect the cache at call time.
	 */
	private AccountListAdapter mAccountAdapter;
	private LayoutInflater mInflater;
	/**
	 * Stays null until the first drop-down click builds it; doLayout checks for null before
	 * touching it.
	 */
	private PopupWindow mSelectPopupWindow;

	/*
	 列表中最多完整显示 3 个 item，超出时显示 3.5 个
	*/
	private final double mMaxVisibleItems = 3.0;

	// 控件声明
	private EditText mInputAccount = null;
	private EditText mInputSecure = null; // 有可能是请求短信或者输入密码
	private ImageButton mDropListBtn = null;

	/**
	 * The object outlives layout reloads; findViews points its mButton at the button of the
	 * current layout.
	 */
	private CountdownButton mFetchCodeBtn = new CountdownButton();
	/**
	 * Row that the popup is anchored under and whose width the popup takes.
	 */
	private LinearLayout mAcctLayout = null;
	private Button btnSubmit = null;

	/**
	 * Layout and listeners must exist before switchMode, because switchMode clears the secure
	 * field, and only after that is the newest cached account filled in (its password in password
	 * mode only).
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qc_activity_pwd_login);
		ActivityUtil.addActivity(this);
		mInflater = LayoutInflater.from(this);
		mAccountAdapter = new AccountListAdapter();
		findViews();
		doLayout();

		Intent intent = getIntent();
		mMode = intent.getIntExtra("mode", ModePwd);
		switchMode(mMode);

		// 用最近缓存的账号填充输入框
		if (QCAccountManager.getInstance().getCacheAccountListSize() > 0) {
			QCAccountManager.CacheAccount acct = QCAccountManager.getInstance().getCacheAccount(0);
			mInputAccount.setText(acct.account);
			if (ModePwd == mMode) {
				mInputSecure.setText(acct.password);
			}
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		ActivityUtil.removeActivity(this);
	}

	/**
	 * Reloading the layout drops the entered text, so both fields are read first and written back
	 * after findViews and switchMode, which gives the new views the current mode. doLayout runs
	 * last so its listeners attach to the new views.
	 */
	@Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Editable acct = mInputAccount.getText();
		Editable secure = mInputSecure.getText();
		setContentView(R.layout.qc_activity_pwd_login);
		findViews();
		switchMode(mMode);
		mInputAccount.setText(acct);
		mInputSecure.setText(secure);
		doLayout();
	}

	/**
	 * Must run after every setContentView, because the fields otherwise keep pointing at views of
	 * the replaced layout.
	 */
	private void findViews() {
		mInputAccount = findViewById(R.id.input_account);
		mInputSecure = findViewById(R.id.input_secure);
		mDropListBtn = findViewById(R.id.account_spinner);
		mFetchCodeBtn.mButton = findViewById(R.id.btn_request_security_code);
		mAcctLayout = findViewById(R.id.acct_layout);
		btnSubmit = findViewById(R.id.btn_submit);
	}

	/**
	 * TextUtils.isEmpty checks length only, so a whitespace-only account still enables the button;
	 * onClickLoginButton trims it and rejects it as an illegal format.
	 */
	private void updateSubmitButton() {
		boolean enabled = !(TextUtils.isEmpty(mInputAccount.getText())
				|| TextUtils.isEmpty(mInputSecure.getText()));
		btnSubmit.setEnabled(enabled);
	}

	/**
	 * After a reload, an open popup is dismissed, and its dismiss listener resets the drop-down
	 * arrow and full-screen mode; its divider drawable is set again first.
	 */
	private void doLayout() {
		if (null != mSelectPopupWindow) {
			ListView listView = (ListView) mSelectPopupWindow.getContentView();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				listView.setDivider(this.getDrawable(R.drawable.qc_acct_listview_divider));
			} else {
				listView.setDivider(this.getResources().getDrawable(R.drawable.qc_acct_listview_divider));
			}
			mSelectPopupWindow.dismiss();
		}

		TextView tv = findViewById(R.id.btm_widget);
		// LinkMovementMethod makes the spans clickable. Each URLSpan is swapped for
		// URLSpanNoUnderline over the same range, so a tap opens the service chat rather than the
		// URL. When the service is off, the text is replaced by the area-code hint.
		if (QCConfigManager.getInstance().getServerConfigs().isCustomerServiceOn()) {
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			if (tv.getText() instanceof Spannable) {
				Spannable sp = (Spannable) tv.getText();
				URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
				for (URLSpan url : urls) {
					int start = sp.getSpanStart(url);
					int end = sp.getSpanEnd(url);
					sp.removeSpan(url);
					sp.setSpan(new URLSpanNoUnderline(url.getURL()), start, end, 0);
				}
				tv.setText(sp);
			}
		}
		else {
			tv.setText(R.string.qc_desc_home_area_code_need);
		}

		// Watchers are added to the current views on every call. In onConfigurationChanged the
		// restored text is set before this point, so the closing updateSubmitButton call reflects
		// it.
		mInputAccount.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});
		mInputSecure.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override public void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		});
		updateSubmitButton();
	}

	/**
	 * The tab of the chosen mode is disabled and underlined, and the other is enabled. Clearing
	 * the secure field means any typed password or code is dropped on a switch, and the watchers
	 * then disable submit. The bottom widget follows the "serviceEnabled" extra, apart from the
	 * server flag used in doLayout.
	 */
	private void switchMode(int mode) {
		ImageView imageView = findViewById(R.id.icon_input1);
		if (ModePwd == mode) {
			findViewById(R.id.btn_switch_code_login).setEnabled(true);
			findViewById(R.id.under_line_code_login).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_switch_pwd_login).setEnabled(false);
			findViewById(R.id.under_line_pwd_login).setVisibility(View.VISIBLE);

			mInputSecure.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mInputSecure.setHint(R.string.qc_hint_input_password);
			mInputSecure.setText("");
			imageView.setImageDrawable(CtxUtil.getDrawable(R.drawable.qc_pic_secure));
			mDropListBtn.setVisibility(View.VISIBLE);
			mFetchCodeBtn.mButton.setVisibility(View.GONE);
			findViewById(R.id.btn_chg_pwd).setVisibility(View.VISIBLE);
		}
		else if (ModeCode == mode) {
			findViewById(R.id.btn_switch_code_login).setEnabled(false);
			findViewById(R.id.under_line_code_login).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_switch_pwd_login).setEnabled(true);
			findViewById(R.id.under_line_pwd_login).setVisibility(View.INVISIBLE);

			// Code mode uses a numeric keyboard with no masking, hides the cached-account
			// drop-down and shows the fetch-code button.
			mInputSecure.setInputType(InputType.TYPE_CLASS_NUMBER);
			mInputSecure.setHint(R.string.qc_hint_input_security_code);
			mInputSecure.setText("");
			imageView.setImageDrawable(CtxUtil.getDrawable(R.drawable.qc_pic_guard));
			mDropListBtn.setVisibility(View.GONE);
			mFetchCodeBtn.mButton.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_chg_pwd).setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		boolean customerServiceOn = intent.getBooleanExtra("serviceEnabled", false);
		findViewById(R.id.btm_widget).setVisibility(customerServiceOn ? View.VISIBLE : View.GONE);
		mMode = mode;
	}

	/**
	 * Only the registration result is handled; a non-empty "account" extra replaces the account
	 * text, and the secure field is left as is.
	 */
	@Override protected void onActivityResult(int requestCode,
											  int resultCode,
											  Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (SDKPubConst.RC_Register == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				String account = data.getStringExtra("account");
				if (!TextUtils.isEmpty(account)) {
					mInputAccount.setText(account);
				}
			}
		}
	}

	@Override public void onClickBackButton(View view) {
		super.onClickBackButton(view);
		// When HomeActivity reports at most one item, backing out is reported to the platform as a
		// cancelled login with an empty JSON object.
		if (HomeActivity.getItemCount() <= 1) {
			QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultCancelled, "{}");
		}
	}

	public void onClickPwdLoginSwitchBtn(View view) {
		switchMode(ModePwd);
	}

	public void onClickCodeLoginSwitchBtn(View view) {
		switchMode(ModeCode);
	}

	public void onClickChangePasswordButton(View view) {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		ActivityUtil.startBaseActivity(this, intent, 0);
	}

	/**
	 * The account is trimmed only after the empty check, so "  " passes the first test and fails
	 * the second. For example, "+8613800000000" passes and "138-0000" is rejected with the format
	 * toast.
	 */
	public void onClickRequestSecurityCodeButton(View view) {
		String acct = mInputAccount.getText().toString();
		String regexAcct = "^\\+{0,1}[0-9]+$";
		if (TextUtils.isEmpty(acct)) {
			CtxUtil.showToast(R.string.qc_err_hint_input_acct);
		}
		else {
			acct = acct.trim();
			if (TextUtils.isEmpty(acct) || !Pattern.matches(regexAcct, acct)) {
				CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
			}
			else {
				QCAccountManager.getInstance().requestSecurityCode(acct, "login", new AsyncCallback<JSONObject>() {
					@Override public void execute(JSONObject jsonObject) {
						if (null != jsonObject) {
							// The fetch-code button is only disabled through CountdownButton when
							// the callback receives a non-null response; a null response leaves it
							// clickable.
							mFetchCodeBtn.disable(NormalLoginActivity.this.getString(R.string.qc_request_security_code), 60);
						}
					}
				});
			}
		}
	}

	/**
	 * The keyboard is hidden first. The checks then run in order: empty account, empty secret
	 * (toast per mode), account format, secret format; only then does it log in. The account is
	 * trimmed but the secret is not.
	 */
	public void onClickLoginButton(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (null != imm) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		String acct = mInputAccount.getText().toString();
		String secure = mInputSecure.getText().toString();
		String regexAcct = "^\\+{0,1}[0-9]+$";
		if (TextUtils.isEmpty(acct)) {
			CtxUtil.showToast(R.string.qc_err_hint_input_acct);
		}
		else if (TextUtils.isEmpty(secure)) {
			if (ModePwd == mMode) {
				CtxUtil.showToast(R.string.qc_err_hint_input_pwd);
			}
			else {
				CtxUtil.showToast(R.string.qc_err_hint_input_code);
			}
		}
		else {
			acct = acct.trim();
			if (TextUtils.isEmpty(acct) || !Pattern.matches(regexAcct, acct)) {
				CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
			}
			else {
				if (ModePwd == mMode) {
					// 6 to 20 characters from letters, digits and _ / + ! @ # : { } | % ; ^ & * -.
					// For example, "abc123" passes, "abc 12" fails on the space and "abc12" fails
					// on length.
					String regex = "^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$";
					if (!Pattern.matches(regex, secure)) {
						CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal, true);
						return;
					}
				}
				else {
					// Exactly six digits, so "12345" or "12345a" show the enter-code toast and
					// stop.
					if (!Pattern.matches("^\\d{6}$", secure)) {
						CtxUtil.showToast(R.string.qc_err_hint_input_code);
						return;
					}
				}

				if (ModePwd == mMode) {
					QCAccountManager.getInstance().pwdLogin(this, acct, secure);
				}
				else {
					QCAccountManager.getInstance().codeLogin(this, acct, secure);
				}
			}
		}
	}

	/**
	 * Started with RC_Register, so the account it returns comes back through onActivityResult.
	 */
	public void onClickRegisterButton(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("wait", true);
		ActivityUtil.startBaseActivity(this, intent, SDKPubConst.RC_Register);
	}

	public void onClickServiceButton(View view) {
		QCPlatformEx.getInstance().openServiceChat(this);
	}

	/**
	 * Called after a cached account is deleted. With an empty cache the popup closes; otherwise
	 * its height is the row count times the account field height, e.g. 2 rows at 120px give 240,
	 * and 5 rows are capped at 3.5 × 120 = 420.
	 */
	private void updatePopupWindow() {
		int size = QCAccountManager.getInstance().getCacheAccountListSize();
		if (0 == size) {
			mSelectPopupWindow.dismiss();
		}
		else {
			double visibleItems = size;
			if (visibleItems > mMaxVisibleItems) {
				visibleItems = mMaxVisibleItems + 0.5; /* 使得看上去露出那么点 */
			}
			mSelectPopupWindow.update(mAcctLayout.getWidth(), (int) (visibleItems * mInputAccount.getHeight()));
		}
	}

	/**
	 * The popup is built once and reused. Passing true makes it focusable, so a touch outside
	 * dismisses it, and the dismiss listener flips the arrow back and restores full-screen mode.
	 */
	public void onClickPopupAccountList(View v) {
		if (null == mSelectPopupWindow) {
			final ListView listView = new ListView(this);
			listView.setPadding(0, 4, 0, 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				listView.setDivider(this.getDrawable(R.drawable.qc_acct_listview_divider));
			} else {
				listView.setDivider(this.getResources().getDrawable(R.drawable.qc_acct_listview_divider));
			}
			listView.setDividerHeight(2);
			listView.setCacheColorHint(CtxUtil.getColor(R.color.qc_raw_color_bg_half_warm_transparent));
			listView.setAdapter(mAccountAdapter);
			mSelectPopupWindow = new PopupWindow(listView, mAcctLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mSelectPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.qc_drawable_pop_list_bg));
			mSelectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override public void onDismiss() {
					/* 恢复下拉按钮朝向和全屏模式 */
					mDropListBtn.setScaleY(1);
					ActivityUtil.fullScreenMode(NormalLoginActivity.this);
				}
			});
		}

		if (!mSelectPopupWindow.isShowing()) {
			// An empty cache gets one blank entry, so the list shows one row rather than opening
			// with zero height.
			if (0 == QCAccountManager.getInstance().getCacheAccountListSize()) {
				QCAccountManager.getInstance().cacheLoginAccount("", "");
				mAccountAdapter.notifyDataSetChanged();
			}

			int size = QCAccountManager.getInstance().getCacheAccountListSize();
			double visibleItems = size;
			if (visibleItems > mMaxVisibleItems) {
				visibleItems = mMaxVisibleItems + 0.5; /* 使得看上去露出那么点 */
			}

			mSelectPopupWindow.setWidth(mAcctLayout.getWidth());
			mSelectPopupWindow.setHeight((int) (visibleItems * mInputAccount.getHeight()));
			mSelectPopupWindow.showAsDropDown(mAcctLayout, 0, -4);

			// Mirrors the drop-down icon vertically while the list is open; the dismiss listener
			// sets it back to 1.
			mDropListBtn.setScaleY(-1);
		}
	}

	private class AccountListAdapter extends BaseAdapter {
		@Override public int getCount() {
			return QCAccountManager.getInstance().getCacheAccountListSize();
		}

		@Override public Object getItem(int position) {
			return QCAccountManager.getInstance().getCacheAccount(position).account;
		}

		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through the ViewHolder tag, but both listeners are set again on each
		 * call because a recycled row may now show another position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.qc_sub_layout_account_list_item, null);
				holder = new ViewHolder();
				holder.mAccountTextView = convertView.findViewById(R.id.itemAccount);
				holder.mBtnCacheDelete = convertView.findViewById(R.id.btnDeleteItem);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			final QCAccountManager.CacheAccount cacheAccount = QCAccountManager.getInstance().getCacheAccount(position);
			holder.mAccountTextView.setText(cacheAccount.account);
			holder.mAccountTextView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Picking a row fills both the account and the cached password, whichever mode
					// is active, then closes the list.
					mInputAccount.setText(cacheAccount.account);
					mInputSecure.setText(cacheAccount.password);
					mSelectPopupWindow.dismiss();
				}
			});
			holder.mBtnCacheDelete.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Removes by the position bound at creation, then refreshes the rows and
					// resizes or closes the popup.
					QCAccountManager.getInstance().removeCachedLoginAccount(position);
					notifyDataSetChanged();
					updatePopupWindow();
				}
			});
			return convertView;
		}

		private class ViewHolder {
			TextView mAccountTextView;
			ImageButton mBtnCacheDelete;
		}
	}

	/**
	 * Draws the link in the hyperlink colour without an underline, and a click opens the service
	 * chat instead of following the stored URL.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}
		@Override public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(NormalLoginActivity.this.getResources().getColor(R.color.qc_text_hyperlink_btn));
		}

	    @Override public void onClick(View widget) {
			QCPlatformEx.getInstance().openServiceChat(NormalLoginActivity.this);
	    }
	}
}
