package com.zensalio.ads;

/**
 * Where in a content list an ad may be placed.
 */
public class Placement {
	public int position;
	public String adChoiceID;
}
