/*
 * Dialog that prepare makes impossible to close with the back key or a touch outside it.
 */
package com.jaltelio.QDReader.ui.widget;

import android.app.Dialog;
import android.content.Context;

public class DownloadDialog extends Dialog {

	public DownloadDialog(Context context) {
		super(context);
	}

	/**
	 * 只能通过取消按钮关闭
	 */
	public void prepare() {
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
}
