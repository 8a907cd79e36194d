package com.tk.ibb.izmirtrafik.public_transport.style;

/**
 * marker interface for spans created by the custom html tag handler
 */
public interface IHtmlTagSpan {
}
