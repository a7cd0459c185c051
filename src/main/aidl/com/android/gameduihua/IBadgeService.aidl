package com.android.gameduihua;

interface IBadgeService {
	void setExit(boolean value);
	void setControl(boolean value);
	boolean getControl();
	void setInterval(int value);
	void setMaximum(int value);
	int getInteval();
	void setAlarm(boolean value);
}
