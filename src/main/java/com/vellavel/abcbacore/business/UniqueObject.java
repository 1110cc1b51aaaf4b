/*
 * Holds a UUID identifier: a random one by default, or one supplied by the caller, and setId can
 * replace it later.
 */
package com.vellavel.abcbacore.business;

import java.util.UUID;

public class UniqueObject {
    // data
    private UUID _uid;

    // basic
    public UniqueObject() {
        super();
        this._uid = UUID.randomUUID();
    }

    public UniqueObject(UUID id) {
        super();
        this._uid = id;
    }

    public UUID getId() {
        return _uid;
    }

    public void setId(UUID uid) {
        this._uid = uid;
    }
}
