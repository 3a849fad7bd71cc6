/*
 * Walks the payment path for device 101 from More through Pay to WXPayEntryActivity and checks
 * that both screens show the same result text. WXAPIFactory.answerPaidForTest decides whether the
 * payment reports paid. A test sets it before pressing pay, and tearDown puts it back to unpaid.
 */
package com.yw.yuntrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.utils.PrefsHelper;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yw.yuntrack.wxapi.WXPayEntryActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends StandIn {

	@Before
	public void setUp() throws Exception {
		// Runs after StandIn's own @Before and is undone by StandIn's @After, which restores the
		// saved default locale.
		Locale.setDefault(Locale.CHINA);
	}

	@After
	public void tearDown() throws Exception {
		// Resets the answer so the next test starts unpaid whatever this one set.
		WXAPIFactory.answerPaidForTest(false);
	}

	/** More's pay entry, then Pay's pay button; returns the result screen the payment opens. */
	private Pay pay() throws Exception {
		StandIn.logIn(1, "358899051000101", "123456");
		More more = Robolectric.buildActivity(More.class, new Intent().putExtra("DeviceID", 101)).setup().get();
		assertEquals(View.VISIBLE, more.findViewById(R.id.btn_pay).getVisibility());
		more.findViewById(R.id.btn_pay).performClick();
		// More's button must have started Pay with DeviceID 101, and the Pay screen built from
		// that intent then shows the device's name.
		Intent payIntent = shadowOf(more).getNextStartedActivity();
		assertEquals(101, payIntent.getIntExtra("DeviceID", 0));
		Pay pay = Robolectric.buildActivity(Pay.class, payIntent).setup().get();
		assertEquals("Car 1", ((TextView) pay.findViewById(R.id.tv_device)).getText().toString());
		return pay;
	}

	private static String showResult(Pay pay) {
		pay.findViewById(R.id.btn_pay).performClick();
		Intent result = shadowOf(pay).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), result.getComponent().getClassName());
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();
		// Runs the posted work so the entry screen's result reaches Pay before the two texts are
		// compared.
		shadowOf(Looper.getMainLooper()).idle();
		String shown = ((TextView) entry.findViewById(R.id.tv_rectringresult)).getText().toString();
		assertEquals(shown, ((TextView) pay.findViewById(R.id.tv_pay_result)).getText().toString());
		return shown;
	}

	@Test
	public void unpaidAnswerShowsFailureAndPayLearnsIt() throws Exception {
		// Nothing is set here, so the default unpaid answer yields the failure message.
		assertEquals(App.getInstance().getString(R.string.message_rechargefail), showResult(pay()));
	}

	@Test
	public void paidAnswerSetByTheTestShowsSuccess() throws Exception {
		Pay pay = pay();
		// Set after Pay is open but before the pay button is pressed, which is when the answer is
		// read.
		WXAPIFactory.answerPaidForTest(true);
		assertEquals(App.getInstance().getString(R.string.message_rechargesuccess), showResult(pay));
	}
}
