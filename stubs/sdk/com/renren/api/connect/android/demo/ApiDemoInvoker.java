// Stand-in for the Renren SDK's demo helper: does nothing.
package com.renren.api.connect.android.demo;

import com.renren.api.connect.android.Renren;

public class ApiDemoInvoker {
	public static void init(Renren renren) {}
}
