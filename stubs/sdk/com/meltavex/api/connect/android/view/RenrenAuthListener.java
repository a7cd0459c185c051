// Stand-in for the Renren SDK's sign-in listener.
package com.meltavex.api.connect.android.view;

import android.os.Bundle;

import com.meltavex.api.connect.android.exception.RenrenAuthError;

public interface RenrenAuthListener {
	void onComplete(Bundle values);
	void onRenrenAuthError(RenrenAuthError renrenAuthError);
	void onCancelAuth(Bundle values);
	void onCancelLogin();
}
