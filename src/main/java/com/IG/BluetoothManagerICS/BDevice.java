/*
 * Holds one Bluetooth device's state in memory: its name, a user-given name, its address, bond and
 * connection flags, type codes with an icon and a description, and two connection counters.
 * setConnect is the one setter with logic: it raises the local counter on each switch from not
 * connected to connected, so counting relies on callers reporting state changes through it. Every
 * other field is set and read as given.
 */
package com.IG.BluetoothManagerICS;

public class BDevice
{
    private String sFName = "";
    /**
     * A device starts with this placeholder until setMyName replaces it.
     */
    private String sMyName = "My Name";
    private int iConnectCount = 0;
    /**
     * Kept apart from iConnectCount: only setHisConnectCount writes it, and no setter adds to it.
     */
    private int iHisConnectCount = 0;
    private int iMType = 0;
    private int iType = 0;
    private int iTypeIcon = 0;
    private String sTypeDesc = "";
    private boolean bBondState = false;
    private boolean bConnect = false;
    private String sAddress = "";


    public String getName()
    {
        return sFName;
    }

    public void setName(String name)
    {
        sFName = name;
    }

    public String getMyName()
    {
        return sMyName;
    }

    public void setMyName(String name)
    {
        sMyName = name;
    }

    public int getConnectCount()
    {
        return iConnectCount;
    }

    /**
     * Each call adds one. setHisConnectCount, by contrast, replaces its value outright.
     */
    public void addConnectCount()
    {
        iConnectCount++;
    }

    public int getHisConnectCount()
    {
        return iHisConnectCount;
    }

    public void setHisConnectCount(int iCount)
    {
        iHisConnectCount = iCount;
    }

    public int getMType()
    {
        return iMType;
    }

    public void setMType(int i_type)
    {
        iMType = i_type;
    }

    public int getType()
    {
        return iType;
    }

    public void setType(int i_type)
    {
        iType = i_type;
    }

    public int getTypeIcon()
    {
        return iTypeIcon;
    }

    public void setTypeIcon(int i_type)
    {
        iTypeIcon = i_type;
    }

    public String getTypeDesc()
    {
        return sTypeDesc;
    }

    public void setTypeDesc(String s_type)
    {
        sTypeDesc = s_type;
    }

    public boolean getBondState()
    {
        return bBondState;
    }

    public void setBondState(boolean bState)
    {
        bBondState = bState;
    }

    public boolean getConnect()
    {
        return bConnect;
    }

    public void setConnect(boolean b_connect)
    {
        // A connection counts once, when the device turns from not connected to connected.
        if (b_connect && !bConnect) addConnectCount();
        bConnect = b_connect;
    }

    public String getAddress()
    {
        return sAddress;
    }

    public void setAddress(String s_address)
    {
        sAddress = s_address;
    }

    @Override
    public String toString()
    {
        // Returns the address, so lists or logs that print a device show its address rather than a
        // name.
        return getAddress();
    }

}
