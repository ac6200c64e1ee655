package com.evsanor.pressreader.android.core;

/**
 * The answer to a service call that went through. What the server sent is written into the
 * service itself, so a caller only tells success (a result) from failure (null).
 */
public final class ServiceResult {
}
