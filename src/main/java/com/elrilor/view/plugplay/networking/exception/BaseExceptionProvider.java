/*
 * Empty abstract base type that exception holders extend.
 */
package com.elrilor.view.plugplay.networking.exception;

public abstract class BaseExceptionProvider {
}
