/*
 * An empty marker interface that declares no methods.
 */
package com.evnelor.mochat.view;

public interface TalkViewMarker {
}
