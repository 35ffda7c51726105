import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Fixed-size record of counters: one short then four bytes, six bytes in all; readState must
 * consume fields in the same order writeState emits them.
 */
public class SaveState {
  public short hearts;
  byte lives;
  byte ammo;
  public byte coins;
  public byte keys;

  public void writeState(DataOutputStream dos) throws IOException {
    dos.writeShort(hearts);
    dos.writeByte(lives);
    dos.writeByte(ammo);
    dos.writeByte(coins);
    dos.writeByte(keys);
  }

  final public void readState(DataInputStream dis) throws IOException {
    hearts = dis.readShort();
    lives = dis.readByte();
    ammo = dis.readByte();
    coins = dis.readByte();
    keys = dis.readByte();
  }
}
