/*
 * Adds one call to EventManager so that a session can attach a module to itself and detach it
 * again.
 */
package com.baidu.speech;

/**
 * A module inside a session. It posts its prefixed events to its owner; a null owner detaches it
 * and its output is dropped.
 */
interface EventManagerSubModule extends EventManager {

    void setOwner(EventManager owner);
}
