/*
 * Packs boolean flags into one int by bit index; Java masks int shift counts, so index 32 acts
 * like 0.
 */
package com.vellavel.abcbacore.business;

public class BitData {
    private int _data = 0;
    public void setBit(int num){
        _data = _data | (1 << num);
    }
    public void unsetBit(int num){
        _data = _data & (~(1 << num));
    }
    public boolean isBitSet(int num){
        return (_data & (1 << num)) != 0;
    }
    public int getInt(){ return _data; }
    public void setInt(int data){
        _data = data;
    }

}
