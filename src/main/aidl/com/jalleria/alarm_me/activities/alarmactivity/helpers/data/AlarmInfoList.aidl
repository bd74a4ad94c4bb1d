package com.jalleria.alarm_me.activities.alarmactivity.helpers.data;

parcelable AlarmInfoList;
