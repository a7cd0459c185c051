// Stand-in for the Renren SDK's sign-in error type.
package com.meltavex.api.connect.android.exception;

public class RenrenAuthError extends RuntimeException {}
