/*
 * Single callback reporting the authentication outcome as a boolean flag.
 */
package com.calvadex.scheduit.Objects.Interfaces;

public interface IAuthenticated {
    void result(boolean authenticated);
}
