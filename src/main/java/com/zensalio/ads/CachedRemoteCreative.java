/*
 * Abstract hook that turns a string attribute map into creatives keyed by string.
 */
package com.zensalio.ads;

import java.util.Map;

public abstract class CachedRemoteCreative<T extends AppCreative> {
	public abstract Map<String, T> generateAppInfo(Map<String, String> attributes);
}
