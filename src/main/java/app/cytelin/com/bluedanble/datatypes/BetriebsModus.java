/*
 * Wraps one mode byte whose bits switch per-channel saving, limit control and two marker bits, and
 * passes it through a Parcel as that single byte. Reads test single bits with masks, while
 * setChannel and setGrenzwertNutzenOn change bits in place. Equality and hash use only the byte
 * value.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class BetriebsModus implements Parcelable
{
    /**
     * Bits 1 and 2 are inverted flags, where a clear bit means saving is on for channel 1 or 2;
     * bit 3 set means limit control is on.
     */
    private byte betriebsModus;

    public BetriebsModus(byte betriebsModus)
    {
        this.betriebsModus = betriebsModus;
    }

    public byte getValueAsByte()
    {
        return this.betriebsModus;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof BetriebsModus)
        {
            return this.betriebsModus == ((BetriebsModus) obj).betriebsModus;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Matches equals, since both use only the byte; because the byte is signed, the result
        // ranges from -111 to 144.
        return 17+ this.betriebsModus;
    }

    public boolean isSavingChannel1On()
    {
        return (this.betriebsModus & 0b00000010) == 0b00000000;
    }

    public boolean isSavingChannel2On()
    {
        return (this.betriebsModus & 0b00000100) == 0b00000000;
    }

    public boolean isGrenzwertControllingOn()
    {
        return (this.betriebsModus & 0b00001000) != 0b00000000;
    }

    // Bit 6
    public boolean getBetriebsModusIsKennung1Zero()
    {
        return (this.betriebsModus & 0b01000000) == 0b00000000;
    }

    // Bit 7
    public boolean getBetriebsModusIsKennung2Set()
    {
        // Masking with 0xff first turns the signed byte into 0 to 255, so the test is true exactly
        // when bit 7 is set; without the mask a set bit 7 would read as a negative number.
        return ((this.betriebsModus & 0xff) >= 128);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the one byte is written, so the Parcel constructor reads back exactly one byte.
        dest.writeByte(this.betriebsModus);
    }

    public static final Parcelable.Creator<BetriebsModus> CREATOR = new Parcelable.Creator<BetriebsModus>()
    {
        @Override
        public BetriebsModus createFromParcel(Parcel source)
        {
            return new BetriebsModus(source);
        }

        @Override
        public BetriebsModus[] newArray(int size)
        {
            return new BetriebsModus[size];
        }
    };

    protected BetriebsModus(Parcel in)
    {
        this.betriebsModus = in.readByte();
    }

    /**
     * Clears the bit for channelNo when isOn, and sets it otherwise; for example channel 1 maps
     * to mask 0b10. A clear bit is what isSavingChannel1On reads as saving on.
     */
    public void setChannel(int channelNo, boolean isOn)
    {
        if(isOn)
        {
            // Channel 2 gives mask 0b100, which matches isSavingChannel2On. A channelNo from 8 to
            // 31 shifts past the byte and casts to 0, so the byte stays unchanged.
            byte value = (byte)(0b00000001 << channelNo);
            this.betriebsModus = (byte)(this.betriebsModus & ~value);
        }
        else
        {
            byte value = (byte)(0b00000001 << channelNo);
            this.betriebsModus = (byte)(this.betriebsModus | value);
        }
    }

    public void setGrenzwertNutzenOn(boolean isOn)
    {
        // Sets or clears bit 3, which is the bit isGrenzwertControllingOn reads.
        if(isOn)
        {
            byte value = 0b00001000;
            this.betriebsModus = (byte)(this.betriebsModus | value);
        }
        else
        {
            byte value = 0b00001000;
            this.betriebsModus = (byte)(this.betriebsModus & ~value);
        }
    }

    /**
     * Only channels 1 and 2 are mapped, and any other number reports saving as off.
     */
    public boolean isSavingChannelOn(int channel)
    {
        switch (channel)
        {
            case 1:
            {
                return isSavingChannel1On();
            }
            case 2:
            {
                return isSavingChannel2On();
            }
            default:
            {
                return false;
            }
        }
    }
}
