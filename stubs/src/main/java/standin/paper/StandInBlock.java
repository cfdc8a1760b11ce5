// Stand-in for a block on the Paper server (CraftBukkit's CraftBlock, and its lectern state and data): reads and
// writes the world's block at one position; a lectern's state is a snapshot that update() writes back.
package standin.paper;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lectern;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

public final class StandInBlock implements Block {
	private final StandInWorld world;
	private final int x;
	private final int y;
	private final int z;

	StandInBlock(StandInWorld world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Material getType() {
		return world.type(x, y, z);
	}

	@Override
	public void setType(Material type) {
		world.setType(x, y, z, type);
	}

	@Override
	public BlockState getState() {
		return getType() == Material.LECTERN ? new LecternState() : new State();
	}

	private class State implements BlockState {
		protected BlockData data = new BlockData() {
		};

		@Override
		public BlockData getBlockData() {
			return data;
		}

		@Override
		public void setBlockData(BlockData data) {
			this.data = data;
		}

		@Override
		public boolean update() {
			// Unlike the server, writes nothing back, so block data set on a non-lectern state is
			// lost.
			return true;
		}
	}

	private final class LecternState extends State implements Lectern {
		LecternState() {
			data = new LecternData(world.lecternFacing(x, y, z));
		}

		@Override
		public boolean update() {
			world.setLecternFacing(x, y, z, ((LecternData) data).facing);
			return true;
		}

		@Override
		public Inventory getInventory() {
			return (index, item) -> world.setLecternBook(x, y, z, item);
		}
	}

	private static final class LecternData implements org.bukkit.block.data.type.Lectern {
		private BlockFace facing;

		LecternData(BlockFace facing) {
			this.facing = facing;
		}

		@Override
		public void setFacing(BlockFace facing) {
			this.facing = facing;
		}
	}
}
