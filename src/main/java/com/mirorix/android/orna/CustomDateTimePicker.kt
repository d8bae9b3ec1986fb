/*
 * Builds a date and/or time dialog on the UI thread and reports the user's choice to the listener.
 * The setters set24HourFormat and setDate each return the picker so they can be chained, and they
 * should run before showDialog, because the posted block reads both fields when it builds the
 * dialog. On Set, a copy of the stored calendar gets the shown pickers' values. The year, names,
 * 12-hour hour and AM/PM marker are then worked out from that single copy, so all of them agree.
 * Cancel and Clear pass no values.
 */
package com.mirorix.android.orna

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * A dialog with a date picker, a time picker or both, depending on the mode, opening at the set
 * date. Set, Cancel and Clear each close the dialog and tell the listener.
 */
class CustomDateTimePicker(
    private val activity: Activity,
    private val mode: DateTimePickerMode,
    private val listener: ICustomDateTimeListener
) {

    /**
     * DATETIME shows both pickers, DATE hides the time picker and TIME hides the date picker, as
     * the two addView checks in showDialog decide.
     */
    enum class DateTimePickerMode { DATETIME, DATE, TIME }

    interface ICustomDateTimeListener {
        /**
         * monthNumber is 1-based (March gives 3), while calendarSelected keeps Calendar's 0-based
         * MONTH. hour12 runs 1 to 12. The name strings and AM_PM come from SimpleDateFormat in the
         * default locale.
         */
        fun onSet(
            dialog: Dialog,
            calendarSelected: Calendar,
            dateSelected: Date,
            year: Int,
            monthFullName: String,
            monthShortName: String,
            monthNumber: Int,
            date: Int,
            weekDayFullName: String,
            weekDayShortName: String,
            hour24: Int,
            hour12: Int,
            min: Int,
            sec: Int,
            AM_PM: String
        )

        fun onCancel()

        fun onClear()
    }

    /**
     * With the default, the time picker shows a 12-hour view; the value it hands back is still 0
     * to 23.
     */
    private var is24HourFormat = false
    /**
     * Starts at the moment of construction, so a picker with no setDate call opens at "now".
     */
    private var calendar = Calendar.getInstance()

    fun set24HourFormat(is24HourFormat: Boolean): CustomDateTimePicker {
        this.is24HourFormat = is24HourFormat
        return this
    }

    fun setDate(calendar: Calendar): CustomDateTimePicker {
        // The clone means later changes to the caller's calendar do not move the dialog's start
        // date.
        this.calendar = calendar.clone() as Calendar
        return this
    }

    /**
     * The bridge calls this on its own thread, so the dialog is built and shown on the UI thread.
     */
    fun showDialog() {
        activity.runOnUiThread {
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            val datePicker = DatePicker(activity)
            // DatePicker and Calendar both count months from 0, so MONTH passes through unchanged.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            // Both pickers are always built and preset, even the hidden one; Set reads only the
            // ones the mode shows.
            val timePicker = TimePicker(activity)
            timePicker.setIs24HourView(is24HourFormat)
            timePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            timePicker.currentMinute = calendar.get(Calendar.MINUTE)
            if (mode != DateTimePickerMode.TIME) layout.addView(datePicker)
            if (mode != DateTimePickerMode.DATE) layout.addView(timePicker)

            AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton("Set") { dialog, _ ->
                    // The seconds, and the fields the mode does not show, stay as in the set date.
                    val selected = calendar.clone() as Calendar
                    if (mode != DateTimePickerMode.TIME) {
                        // This three-field set leaves hour, minute and second untouched, so a DATE
                        // pick keeps the stored time of day.
                        selected.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
                    }
                    if (mode != DateTimePickerMode.DATE) {
                        selected.set(Calendar.HOUR_OF_DAY, timePicker.currentHour)
                        selected.set(Calendar.MINUTE, timePicker.currentMinute)
                    }
                    val date = selected.time
                    // Calendar.HOUR runs 0 to 11, and the next line maps 0 to 12. For example,
                    // 00:30 gives 12 with "AM", 12:30 gives 12 with "PM", and 21:07 gives 9.
                    val hour12 = selected.get(Calendar.HOUR)
                    listener.onSet(
                        dialog as Dialog, selected, date, selected.get(Calendar.YEAR),
                        SimpleDateFormat("MMMM").format(date), SimpleDateFormat("MMM").format(date),
                        selected.get(Calendar.MONTH) + 1, selected.get(Calendar.DAY_OF_MONTH),
                        SimpleDateFormat("EEEE").format(date), SimpleDateFormat("EEE").format(date),
                        selected.get(Calendar.HOUR_OF_DAY), if (hour12 == 0) 12 else hour12,
                        selected.get(Calendar.MINUTE), selected.get(Calendar.SECOND),
                        SimpleDateFormat("a").format(date)
                    )
                }
                .setNegativeButton("Cancel") { _, _ -> listener.onCancel() }
                .setNeutralButton("Clear") { _, _ -> listener.onClear() }
                .show()
        }
    }
}
