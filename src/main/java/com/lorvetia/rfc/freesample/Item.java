/*
 * Holds one quiz entry: an index into the image and answer resource arrays, its 0-based display
 * order in the full list, and whether it has been answered and answered correctly.
 */
package com.lorvetia.rfc.freesample;

public class Item {

    int _originalArrayListPosition;
    int _resourceArrayPosition;
    /**
     * These are boxed and are unboxed in callers' conditions, so they must be set before being
     * read; MainActivity sets both to false when it creates each item.
     */
    Boolean _answered;
    Boolean _correct;

    public int get_resourceArrayPosition() {
        return _resourceArrayPosition;
    }

    public void set_resourceArrayPosition(int _resourceArrayPosition) {
        this._resourceArrayPosition = _resourceArrayPosition;
    }

    public int get_originalArrayListPosition() {
        return _originalArrayListPosition;
    }

    public void set_originalArrayListPosition(int _originalArrayListPosition) {
        this._originalArrayListPosition = _originalArrayListPosition;
    }

    public Boolean get_answered() {
        return _answered;
    }

    public void set_answered(Boolean _answered) {
        this._answered = _answered;
    }

    public Boolean get_correct() {
        return _correct;
    }

    public void set_correct(Boolean _correct) {
        this._correct = _correct;
    }

}
