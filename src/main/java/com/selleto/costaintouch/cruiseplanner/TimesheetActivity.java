package com.selleto.costaintouch.cruiseplanner;

/**
 * All behaviour comes from CruiseActivity. Opened from the first menu tab with a "position" extra.
 */
public class TimesheetActivity extends CruiseActivity {}
