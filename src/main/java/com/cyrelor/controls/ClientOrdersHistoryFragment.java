/*
 * Configures the shared orders history screen for the client side: not the geek variant, using
 * fragment_orders_history.
 */
package com.cyrelor.controls;

import com.cyrelor.R;
import com.cyrelor.utils.controls.orderhistory.OrdersHistoryFragment;

public class ClientOrdersHistoryFragment extends OrdersHistoryFragment {

	@Override
	protected boolean isGeek() {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_orders_history;
	}

}
