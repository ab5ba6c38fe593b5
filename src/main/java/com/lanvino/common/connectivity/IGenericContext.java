package com.lanvino.common.connectivity;

/**
 * Context object a component hands out about itself (see CallManager.getGenericContext()).
 */
public interface IGenericContext {
}
