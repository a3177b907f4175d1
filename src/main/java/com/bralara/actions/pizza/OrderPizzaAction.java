/*
 * Sends one of two fixed text messages to a fixed number when triggered, choosing between them
 * with a single stored flag. The flag is read from and written to the configuration bundle under
 * KEY_ORDER_PIZZA, and the nested view holder shows it as a switch. onBind copies the flag into
 * the switch, and actionSave copies the switch back before the base save runs, so an edit reaches
 * the stored configuration only in that order.
 */
package com.bralara.actions.pizza;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.os.PbPlatformManager;

public class OrderPizzaAction extends Action {
	public static final String ID = "OrderPizzaAction";
	public static final String KEY_ORDER_PIZZA = "OrderPizza";
	/**
	 * True selects the ordering text and false the confirming text; both go to the same number.
	 */
	private boolean mOrderPizzaOrConfirm;

	public OrderPizzaAction(final PbPlatformManager platformManager) {
		super(platformManager, ID, R.string.action_order_pizza_title,
				R.string.action_order_pizza_subtitle, R.drawable.ic_local_pizza_white_48dp,
				R.string.action_order_pizza_information);
	}

	@SuppressWarnings("resource")
	@NonNull
	@Override
	protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks,
			Bundle extras) {
		String message;
		// Both branches send without sent or delivery intents, so the success result is returned
		// once the text is handed to the default SmsManager, without waiting for delivery.
		if (mOrderPizzaOrConfirm) {
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage("374992", null, "EASY ORDER", null, null);
			message = "Ordering pizza ...";
		} else {
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage("374992", null, "CONFIRM", null, null);
			message = "Confirming pizza order ...";
		}
		return new ActionTriggerResult(this, extras, null, true, message);
	}

	@Override
	public ActionViewHolder onCreateViewHolder(final ViewGroup parent) {
		return new OrderPizzaActionViewHolder(parent);
	}

	@NonNull
	@Override
	protected Bundle loadConfiguration(@NonNull Bundle configuration) {
		super.loadConfiguration(configuration);

		// A configuration with no stored flag starts in ordering mode.
		mOrderPizzaOrConfirm = configuration.getBoolean(KEY_ORDER_PIZZA, true);
		return configuration;
	}

	@NonNull
	@Override
	protected Bundle saveConfiguration(@NonNull Bundle configuration) {
		super.saveConfiguration(configuration);

		configuration.putBoolean(KEY_ORDER_PIZZA, mOrderPizzaOrConfirm);

		return configuration;
	}

	public static class OrderPizzaActionViewHolder extends ActionViewHolder {
		private SwitchCompat mSwitchOrderPizza;

		public OrderPizzaActionViewHolder(final ViewGroup parent) {
			super(parent);
		}

		@Override
		protected boolean actionSave() {
			final OrderPizzaAction action = getAction();

			// Set before super.actionSave() so the base save sees the switch's current state.
			action.mOrderPizzaOrConfirm = mSwitchOrderPizza.isChecked();

			return super.actionSave();
		}

		@NonNull
		@Override
		protected OrderPizzaAction getAction() {
			return (OrderPizzaAction) super.getAction();
		}

		@Override
		public void onBind(@NonNull final ActionsAdapter adapter,
				@NonNull final LayoutInflater inflater, @NonNull final Action action,
				@NonNull final ActionUiCallbacks callbacks) {
			super.onBind(adapter, inflater, action, callbacks);

			final View root = inflateContent(inflater, R.layout.action_config_pizza);
			mSwitchOrderPizza = ((SwitchCompat) root.findViewById(R.id.switchOrderPizza));
			final OrderPizzaAction pizzaAction = getAction();

			mSwitchOrderPizza.setChecked(pizzaAction.mOrderPizzaOrConfirm);
		}
	}
}
