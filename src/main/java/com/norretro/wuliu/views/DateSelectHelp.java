/*
 * Shows an alert dialog with a date picker and a 24-hour time picker. On OK it passes the chosen
 * moment to a listener as text of the form year-MM-dd HH:mm. Each call inflates a new view and
 * builds a new dialog; cancel just closes it.
 */
package com.norretro.wuliu.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.beldavik.wuliu.R;

import java.util.Calendar;

public class DateSelectHelp {
	NumberPicker mYearSpinner;
	NumberPicker mMonthSpinner;
	NumberPicker mDaySpinner;
	private Calendar mTempDate;

	public static interface OnDateSelectListener {
		void onDateSelect(String date);
	}

	private void setDate(int year, int month, int dayOfMonth) {
	}

	public void show(Context context, final OnDateSelectListener listener) {
		mTempDate = Calendar.getInstance();
		View view = View.inflate(context, R.layout.date_select, null);
		final DatePicker date = (DatePicker) view.findViewById(R.id.date);
		// Hiding the calendar view leaves only the spinner controls in the dialog.
		date.setCalendarViewShown(false);
		final TimePicker time = (TimePicker) view.findViewById(R.id.time);
		time.setIs24HourView(true);

		// 创建一个日期选择对话框
		new AlertDialog.Builder(context)
				.setTitle("请选择日期")
				.setView(view)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// With a null listener, OK only closes the dialog and produces no
								// text.
								if (listener != null) {
									// DatePicker months start at 0, so 1 is added. For example,
									// month index 2, day 5, hour 9 and minute 7 give "-03-05
									// 09:07" after the year, because each part below 10 gets a
									// leading zero.
									int m = date.getMonth() + 1;
									StringBuffer bu = new StringBuffer();
									bu.append(date.getYear()).append("-")
											.append(m < 10 ? "0" + m : m)
											.append("-")
											.append(date.getDayOfMonth() < 10 ? "0"
													+ date.getDayOfMonth()
													: date.getDayOfMonth())
											.append(" ")
											.append(time.getCurrentHour() < 10 ? "0"
													+ time.getCurrentHour()
													: time.getCurrentHour())
											.append(":")
											.append(time.getCurrentMinute() < 10 ? "0"
													+ time.getCurrentMinute()
													: time.getCurrentMinute());
									listener.onDateSelect(bu.toString());
								}
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();

	}
}
