/*
 * Tests the wallet features reached from the mine tab by driving the app's activities under
 * Robolectric against the test server's state. Before each test Ann is signed in and her server
 * account is kept in `account`. Tests write balances, entries and records straight into that
 * account before opening a screen, then check both the views and the account afterwards. The
 * helpers open the mine tab or the wallet and read TextViews and ListView rows. The PayTask stub's
 * static resultStatus decides whether a payment succeeds. State that the running app may also be
 * using is changed inside synchronized (server.state).
 */
package cn.norbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.AttentionCancelTask;
import cn.norbelix.protocol.AttentionToTask;
import cn.norbelix.protocol.RequestUserTask;
import cn.norbelix.ui.activity.CallChargeListActivity;
import cn.norbelix.ui.activity.CharmRecordListActivity;
import cn.norbelix.ui.activity.CharmRuleListActivity;
import cn.norbelix.ui.activity.CreditsExchangeActivity;
import cn.norbelix.ui.activity.ExchageCashListActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.MyWalletActivity;
import cn.norbelix.ui.activity.RechargeActivity;
import cn.norbelix.ui.activity.WalletAndPointActivity;
import cn.norbelix.ui.dialog.ExchangeDiaglog;
import stubserver.State;

/** Issue 9: wallet, recharge, credits exchange and its history, call price, charm records, from the mine tab. */
public class WalletTest extends AppTestBase {
	/**
	 * The user as the app holds it; its own open id is the key for her server account.
	 */
	private User me;
	/**
	 * Ann's account on the server; a write here changes what the app loads next, and asserts on it
	 * show what the app's requests did.
	 */
	private State.Account account;
	/**
	 * Set by startMine; tests that click entries on the mine tab use it.
	 */
	private MainActivity main;

	@Before
	public void signInAnn() throws Exception {
		// Runs before every test, so each screen opens with a current user and each test starts
		// from the same account, which holds 100 coins.
		me = signIn("13900000001", "Ann", 1);
		account = server.state.account(me.getOwnOpenid());
	}

	/** Starts the app and opens the mine tab. */
	private void startMine() {
		main = startMain();
		// The wallet, call price and charm entries are then clicked on main itself.
		main.findViewById(R.id.mys).performClick();
	}

	private WalletAndPointActivity openWallet() {
		startMine();
		main.findViewById(R.id.mywallet).performClick();
		// Gives the activity that main started, typed as the wallet screen.
		return next(main, WalletAndPointActivity.class);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.lv_list);
		// Builds the row through the adapter with no view to reuse, so a row can be read even if
		// the list has not laid it out on screen.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String rowText(Activity a, int position, int id) {
		return ((TextView) row(a, position).findViewById(id)).getText().toString();
	}

	private static int rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_list);
		// Footer rows such as the load-more row count in the adapter, so they are taken off: 20
		// records plus one footer gives 21 - 1 = 20.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	@Test
	public void walletShowsCoinsAndCreditsFromTheServer() throws Exception {
		account.gold = 250;
		account.credit = 3200;
		WalletAndPointActivity wallet = openWallet();
		// The balance arrives from the server after the screen opens, so the test polls; credits
		// show in parentheses.
		waitFor("balance", () -> text(wallet, R.id.tv_wallet).equals("250") && text(wallet, R.id.tv_point).equals("(3200)"));

		// Opened with no one signed in, it shows no balance rather than failing.
		UserManager.getInstance().setCurrentUser(null);
		WalletAndPointActivity none = Robolectric.buildActivity(WalletAndPointActivity.class).setup().get();
		// Runs the main-looper work that is waiting, so any load has ended before the empty text
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(none, R.id.tv_wallet));
	}

	@Test
	public void unpaidRechargeShowsFailureAndAddsNoCoins() throws Exception {
		WalletAndPointActivity wallet = openWallet();
		wallet.findViewById(R.id.recharge).performClick();
		MyWalletActivity pick = next(wallet, MyWalletActivity.class);
		// The fresh account's 100 coins are shown with the 金币 suffix.
		waitFor("balance", () -> text(pick, R.id.money).equals("100金币"));
		pick.findViewById(R.id.recharge).performClick();
		// With no preset picked and no custom amount, the click only shows a toast and starts no
		// screen.
		waitForToast("请输入充值金额");
		assertNull(shadowOf(pick).peekNextStartedActivity());

		((ViewGroup) pick.findViewById(R.id.ll)).getChildAt(0).performClick();
		// The first preset opens the payment screen for that amount.
		RechargeActivity pay = next(pick, RechargeActivity.class);
		assertEquals("1000金币", text(pay, R.id.gold));
		// The first preset is 1000 coins for ¥10.0, so 100 coins per yuan.
		assertEquals("￥10.0", text(pay, R.id.money));
		pay.findViewById(R.id.alipay).performClick();
		// The PayTask stub answers a failed status unless a test sets it, so the pay screen stays
		// open.
		waitForToast("支付失败");
		assertFalse(pay.isFinishing());
		// The order is still booked on the server with its price, but the gold stays at 100.
		assertEquals(1, server.state.orders.size());
		assertEquals("10.0", server.state.orders.get(0).get("price"));
		assertEquals(100, account.gold);
	}

	@Test
	public void paidRechargeThanksAndRefreshesTheBalance() throws Exception {
		WalletAndPointActivity wallet = openWallet();
		wallet.findViewById(R.id.recharge).performClick();
		MyWalletActivity pick = next(wallet, MyWalletActivity.class);
		((EditText) pick.findViewById(R.id.cus_money)).setText("12");
		pick.findViewById(R.id.recharge).performClick();
		RechargeActivity pay = next(pick, RechargeActivity.class);
		// The custom amount uses the same rate: 12 yuan gives 1200 coins.
		assertEquals("1200金币", text(pay, R.id.gold));
		// A static value, set before the click so the pay call made after it reads success.
		PayTask.resultStatus = "9000";
		Instrumentation device = new Instrumentation();
		// Pausing pick by hand lets the later resume act like a return to that screen, which
		// reloads the balance.
		device.callActivityOnPause(pick);
		pay.findViewById(R.id.alipay).performClick();
		waitForToast("支付成功");
		assertTrue(pay.isFinishing());
		// The pay screen finishes and hands RESULT_OK back to its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		// The backend credits the order on Alipay's own notice, which nothing here sends.
		synchronized (server.state) {
			// Changed under the server.state lock, since the app may be sending requests to the
			// server while the test runs.
			account.gold += 1200;
		}
		device.callActivityOnResume(pick);
		// 100 + 1200 = 1300 coins after the reload.
		waitFor("refreshed balance", () -> text(pick, R.id.money).equals("1300金币"));
	}

	@Test
	public void creditsAreExchangedOnceInSevenDaysAndListed() throws Exception {
		// Earned by answering calls, as the server books it.
		State.Entry earned = new State.Entry();
		earned.action = 1;
		// The balance and this one entry are both 10000 points.
		earned.num = account.credit = 10000;
		earned.description = "与Bob通话";
		// One hour back, which the history shows as 1小时前.
		earned.time = System.currentTimeMillis() - 3600000L;
		account.cash.add(earned);
		WalletAndPointActivity wallet = openWallet();
		wallet.findViewById(R.id.point).performClick();
		CreditsExchangeActivity ex = next(wallet, CreditsExchangeActivity.class);
		EditText money = (EditText) ex.findViewById(R.id.money);
		// 10000 points are worth 100.0 yuan, so 100 points per yuan.
		waitFor("points", () -> String.valueOf(money.getHint()).equals("10000个积分，可以兑换100.0元"));
		((EditText) ex.findViewById(R.id.account)).setText("ann@example.com");
		money.setText("20");
		ex.findViewById(R.id.exchange).performClick();
		// 20 yuan is under the 30-yuan minimum and is refused.
		waitForToast("提现最小额度为30元");

		money.setText("30");
		ex.findViewById(R.id.exchange).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// An amount that passes the checks first asks for confirmation in an ExchangeDiaglog.
		assertTrue(d instanceof ExchangeDiaglog && d.isShowing());
		assertEquals("兑换金额：30元", ((TextView) d.findViewById(R.id.money)).getText().toString());
		d.findViewById(R.id.btn_sure).performClick();
		waitForToast("你的申请已提交成功，请耐心等候，我们将在2个工作日内，减掉相应的积分，把钱转到你的账户里");
		waitFor("new points", () -> String.valueOf(money.getHint()).startsWith("7000个积分"));
		// 30 yuan at 100 points per yuan takes 3000: 10000 - 3000 = 7000.
		assertEquals(7000, account.credit);

		money.setText("30");
		ex.findViewById(R.id.exchange).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		// A second exchange within seven days is refused and no more points are taken.
		waitForToast("7天之内只能兑换一次");
		assertEquals(7000, account.credit);

		ex.findViewById(R.id.tv_common_title_bar_right).performClick();
		ExchageCashListActivity list = next(ex, ExchageCashListActivity.class);
		// Newest first: the exchange (-3000) and then the earning (+10000).
		waitFor("history", () -> rows(list) == 2);
		assertEquals("-3000", rowText(list, 0, R.id.value));
		assertEquals("提现30元到支付宝ann@example.com", rowText(list, 0, R.id.type));
		assertEquals("+10000", rowText(list, 1, R.id.value));
		assertEquals("1小时前", rowText(list, 1, R.id.time));
	}

	@Test
	public void callPriceIsKeptOnTheServerAndSeenByOthers() throws Exception {
		State.Account bob = server.state.addAccount(null, "13900000002", "pw", "Bob", 0);
		// The secret from this login lets the test query the server as Bob.
		String bobSecret = server.state.login(bob);
		startMine();
		// With no price set, the label reads 免费.
		assertEquals("免费", text(main, R.id.tv_talk_price));
		main.findViewById(R.id.setcharge).performClick();
		CallChargeListActivity prices = next(main, CallChargeListActivity.class);
		waitFor("prices", () -> rows(prices) == 5);
		// Before any choice, the check mark is on row 0.
		assertEquals(View.VISIBLE, row(prices, 0).findViewById(R.id.iv).getVisibility());
		assertEquals("5金币/分钟", rowText(prices, 2, R.id.tv));
		ListView lv = (ListView) prices.findViewById(R.id.lv_list);
		// The row built by the helper is passed as the clicked view, as a real tap would pass its
		// row.
		lv.performItemClick(row(prices, 2), 2, lv.getAdapter().getItemId(2));
		assertEquals(View.VISIBLE, row(prices, 2).findViewById(R.id.iv).getVisibility());

		// Back on the mine tab, the choice goes to the server.
		prices.finish();
		Instrumentation device = new Instrumentation();
		device.callActivityOnPause(main);
		// The resume is what sends the chosen price.
		device.callActivityOnResume(main);
		// The update is sent in the background, so the server value is polled.
		waitFor("price on the server", () -> account.talkPrice == 5);
		waitFor("price label", () -> text(main, R.id.tv_talk_price).equals("5金币/分钟"));
		// Bob reads Ann's profile through the app's own request task and sees 5.
		assertEquals(5, new RequestUserTask().request(RuntimeEnvironment.getApplication(), bob.openId, bobSecret,
				me.getOwnOpenid()).getUser().getTalkPrice());

		main.findViewById(R.id.setcharge).performClick();
		CallChargeListActivity again = next(main, CallChargeListActivity.class);
		waitFor("prices", () -> rows(again) == 5);
		// Reopening shows the saved choice: the mark is on row 2 and row 0's mark is hidden, not
		// gone.
		assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.iv).getVisibility());
		assertEquals(View.INVISIBLE, row(again, 0).findViewById(R.id.iv).getVisibility());
	}

	@Test
	public void charmRecordsAndRulesShow() throws Exception {
		State.Account bob = server.state.addAccount(null, "13900000002", "pw", "Bob", 0);
		String bobSecret = server.state.login(bob);
		// Follow, unfollow, follow again leaves one fan and books three charm records.
		new AttentionToTask().request(bob.openId, bobSecret, "Bob", me.getOwnOpenid());
		new AttentionCancelTask().request(bob.openId, bobSecret, "Bob", me.getOwnOpenid());
		new AttentionToTask().request(bob.openId, bobSecret, "Bob", me.getOwnOpenid());
		startMine();
		waitFor("charm", () -> text(main, R.id.tv_charm).equals("1"));
		main.findViewById(R.id.charmvalue).performClick();
		CharmRecordListActivity records = next(main, CharmRecordListActivity.class);
		waitFor("records", () -> rows(records) == 3);
		// Newest first: the last follow (+1) and then the unfollow (-1), made just now (刚刚).
		assertEquals("+1", rowText(records, 0, R.id.value));
		assertEquals("新增粉丝：Bob", rowText(records, 0, R.id.type));
		assertEquals("-1", rowText(records, 1, R.id.value));
		assertEquals("刚刚", rowText(records, 1, R.id.time));

		records.findViewById(R.id.tv_common_title_bar_right).performClick();
		CharmRuleListActivity rules = next(records, CharmRuleListActivity.class);
		// Four rules, each with a signed charm value.
		waitFor("rules", () -> rows(rules) == 4);
		assertEquals("+1", rowText(rules, 0, R.id.charm));
		assertEquals("每新增一个粉丝", rowText(rules, 0, R.id.rule));
		assertEquals("-1", rowText(rules, 1, R.id.charm));
	}

	@Test
	public void exchangeRefusals() throws Exception {
		// 5000 points are worth at most 50 yuan.
		account.credit = 5000;
		WalletAndPointActivity wallet = openWallet();
		wallet.findViewById(R.id.point).performClick();
		CreditsExchangeActivity ex = next(wallet, CreditsExchangeActivity.class);
		EditText money = (EditText) ex.findViewById(R.id.money);
		waitFor("points", () -> String.valueOf(money.getHint()).startsWith("5000个积分"));
		((EditText) ex.findViewById(R.id.account)).setText("ann@example.com");
		// 0 yuan gets no toast of its own: the toasts() check below holds only the one for 51.
		money.setText("0");
		ex.findViewById(R.id.exchange).performClick();
		// 51 yuan needs 5100 points, more than the 5000 held.
		money.setText("51");
		ex.findViewById(R.id.exchange).performClick();
		waitForToast("积分不足");
		assertEquals(Arrays.asList("积分不足"), toasts());
		// Neither refusal opened a confirmation dialog.
		assertNull(ShadowDialog.getLatestDialog());

		// Spent elsewhere since the screen loaded: the server refuses and nothing is taken.
		synchronized (server.state) {
			// The screen still holds 5000, so 40 yuan (4000 points) passes its own check; the
			// server holds only 1000.
			account.credit = 1000;
		}
		money.setText("40");
		ex.findViewById(R.id.exchange).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		waitForToast("兑换失败");
		assertEquals(1000, account.credit);
		// No exchange was booked on the server.
		assertTrue(server.state.exchanges.isEmpty());
	}

	@Test
	public void charmRecordsLoadTwentyAtATime() throws Exception {
		for (int i = 1; i <= 25; i++) {
			State.Entry e = new State.Entry();
			e.num = 1;
			e.description = "接听通话1分钟 #" + i;
			// All 25 entries share the current time, so each shows as 刚刚.
			e.time = System.currentTimeMillis();
			account.charms.add(e);
		}
		startMine();
		main.findViewById(R.id.charmvalue).performClick();
		CharmRecordListActivity records = next(main, CharmRecordListActivity.class);
		// The first page holds 20 of the 25 records, with #25 first.
		waitFor("first page", () -> rows(records) == 20);
		assertEquals("接听通话1分钟 #25", rowText(records, 0, R.id.type));
		// After 20 rows, the footer sits at position 20.
		TextView more = (TextView) row(records, 20).findViewById(R.id.tv_loading_tips);
		assertEquals("加载更多", more.getText().toString());
		more.performClick();
		// The click loads the remaining 5, for 25 in all, with #1 last at position 24 and the
		// footer reporting that everything is loaded.
		waitFor("second page", () -> rows(records) == 25);
		assertEquals("接听通话1分钟 #1", rowText(records, 24, R.id.type));
		assertEquals("全部加载完毕", more.getText().toString());
	}
}
