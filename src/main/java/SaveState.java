/*
 * Stores one short and four bytes, six bytes in all, and readState reads them back in the same
 * order as writeState, so the two methods must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveState {
  public short hearts;
  byte baseSpeed;
  byte ammo;
  public byte frames;
  public byte frameDelay;

  public void writeState(DataOutputStream dos) throws IOException {
    dos.writeShort(hearts);
    dos.writeByte(baseSpeed);
    dos.writeByte(ammo);
    dos.writeByte(frames);
    dos.writeByte(frameDelay);
  }

  final public void readState(DataInputStream dis) throws IOException {
    hearts = dis.readShort();
    baseSpeed = dis.readByte();
    ammo = dis.readByte();
    frames = dis.readByte();
    frameDelay = dis.readByte();
  }
}
