package com.zensalio.bsf.net.callback;

/**
 * Stand-in for the async HTTP helper's plain callback (a copy of AQuery's AjaxCallback kept in
 * this package).
 */
public class AjaxCallback<T> extends AbstractAjaxCallback<T, AjaxCallback<T>> {
}
