package com.valtarex.protocols.asmp;

import java.util.Observable;

/**
 * Tells the observers of an ASMP session about broadcasts and a lost connection.
 */
class SessionObservable extends Observable
{
    SessionObservable(ThreadAsmpSession session)
    {
    }

    /**
     * Marks the object changed first, because Observable.notifyObservers does nothing unless
     * hasChanged is set.
     */
    @Override
    public void notifyObservers(Object hint)
    {
        setChanged();
        super.notifyObservers(hint);
    }
}
