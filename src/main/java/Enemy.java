/*
 * Extends Entity's stream persistence with four enemy fields, written after the Entity fields and
 * read back in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Enemy extends Entity {

	byte kind;
	short activeTitle = -1;
	boolean defeated;

	boolean hitGround = true;

	public Enemy(MainCanvas world) {
		super(world);
	}

	public final void writeState(DataOutputStream dos) throws IOException {
		super.writeState(dos);
		dos.writeByte(kind);
		// activeTitle is a short, but only its low byte is written; readByte sign-extends it on
		// load, so -1 round-trips.
		dos.writeByte(activeTitle);
		dos.writeBoolean(defeated);
		dos.writeBoolean(hitGround);
	}

	public final void readState(DataInputStream dis, boolean persistent) throws IOException {
		super.readState(dis, persistent);
		kind = dis.readByte();
		activeTitle = dis.readByte();
		defeated = dis.readBoolean();
		hitGround = dis.readBoolean();
	}

}
