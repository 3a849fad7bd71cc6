package com.yw.yuntrack;

/**
 * Integer resource ids, of type 0x08. Indices count up from 0 in name order.
 */
public final class R$integer {
	public static final int cancel_button_image_alpha = 0x7f080000;
	public static final int google_play_services_version = 0x7f080001;
	public static final int status_bar_notification_info_maxnum = 0x7f080002;

	private R$integer() {
	}
}
