/*
 * Pools sprites by type, tracks which pooled sprites are in use, and updates and draws them in
 * priority order. It also keeps a static cache of images and animations, looked up by resource id.
 * allocatePage fills a page with sprites built by createSprite, and each sprite loads its
 * resources through loadResource. acquire hands out an inactive sprite from a page and records it
 * in acquiredSprites. Each frame, collectVisible copies the still active sprites into
 * visibleSprites and sorts them, then updateAll and renderAll walk that list. A resource id is the
 * position of its path in resourcePaths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
	// sprites pooled per page; a type's sprites live at the first free page at or after its index
	private Sprite[][] spritePages;
	/**
	 * Filled by collectVisible. Only the first visibleCount entries are set, in descending
	 * priority order, and the rest are null.
	 */
	public Sprite[] visibleSprites;
	/**
	 * Sprites handed out by acquire. A slot stays taken until collectVisible finds its sprite
	 * inactive.
	 */
	public Sprite[] acquiredSprites;
	public int visibleCount;
	
	/**
	 * The index in this array is the resource id used by loadResource and by the id arrays in
	 * createSprite, e.g. id 2 is /Animation/Act_01.png.
	 */
	public static final String[] resourcePaths;

	/**
	 * Holds the loaded image or AnimationLoader for each id, and every sprite that asks for the
	 * same id gets this same object. Null means not loaded.
	 */
	public static Object[] resourceCache;
	
	/**
	 * loadResource sets an entry to false after a failed load, and no method here sets it back to
	 * true.
	 */
	public static boolean[] resourceAvailable;
	
	public SpriteManager() {
		// There are 200 page slots, so allocatePage does nothing for a type of 200 or more. Both
		// lists hold 50 sprites.
		this.spritePages = new Sprite[200][];
		this.visibleSprites = new Sprite[50];
		this.acquiredSprites = new Sprite[50];
	}
	
	/**
	 * Puts the page at the first null slot at or after index type, filled with count sprites of that
	 * type. If any sprite fails to load, the whole page is set back to null. Slots below type are
	 * never used.
	 */
	public final void allocatePage(final int type, final int count) {
		for (int page = type; page < this.spritePages.length; ++page) {
			if (this.spritePages[page] == null) {
				// Example: allocatePage(10, 3) with slot 10 already taken puts three type-10
				// sprites in slot 11, so acquire must then be called with 11 to reach them.
				this.spritePages[page] = new Sprite[count];
				for (int i = 0; i < this.spritePages[page].length; ++i) {
					final Sprite sprite = createSprite(type);
					if (sprite == null) {
						// Sprites built before the failure are dropped without release being
						// called on them.
						this.spritePages[page] = null;
						return;
					}
					this.spritePages[page][i] = sprite;
				}
				// Each call fills at most one page.
				break;
			}
		}
	}
	
	/**
	 * Replaces the page table without calling release on the pooled sprites, unlike releaseAll.
	 */
	public final void reset() {
		for (int i = 0; i < 50; ++i) {
			this.visibleSprites[i] = null;
			this.acquiredSprites[i] = null;
		}
		this.spritePages = new Sprite[200][];
	}
	
	/**
	 * Calls release on each pooled sprite and clears both lists. The page arrays stay in place
	 * with null entries, so allocatePage still treats those slots as taken and acquire finds no
	 * sprite in them.
	 */
	public final void releaseAll() {
		try {
			for (int i = 0; i < this.spritePages.length; ++i) {
				for (int j = 0; this.spritePages[i] != null && j < this.spritePages[i].length; ++j) {
					if (this.spritePages[i][j] != null) {
						this.spritePages[i][j].release();
						this.spritePages[i][j] = null;
					}
				}
			}
			for (int i = 0; i < this.visibleSprites.length; ++i) {
				this.visibleSprites[i] = null;
			}
			for (int j = 0; j < this.acquiredSprites.length; ++j) {
				this.acquiredSprites[j] = null;
			}
		}
		catch (Exception ex) {
			// An exception stops the clearing at that point and is only printed.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Takes the first inactive sprite of the page, records it in the first empty acquiredSprites slot,
	 * then activates and resets it. Returns null when there is no such page, the page has no inactive
	 * sprite or acquiredSprites has no empty slot.
	 */
	public final Sprite acquire(final int page) {
		Sprite sprite = null;
		// A page outside 0 to 199 throws ArrayIndexOutOfBoundsException.
		for (int i = 0; this.spritePages[page] != null && i < this.spritePages[page].length; ++i) {
			if (this.spritePages[page] != null) {
				if (this.spritePages[page][i] != null) {
					if (!this.spritePages[page][i].active) {
						for (int slot = 0; slot < this.acquiredSprites.length; ++slot) {
							if (this.acquiredSprites[slot] == null) {
								this.acquiredSprites[slot] = this.spritePages[page][i];
								break;
							}
							// This is reached only when the last slot is also taken, so the sprite
							// stays inactive and is not handed out.
							if (slot == this.acquiredSprites.length - 1) {
								return null;
							}
						}
						sprite = this.spritePages[page][i];
						// Activating the sprite makes a later acquire on the same page skip it.
						// reset runs only after the loop ends.
						this.spritePages[page][i].activate();
						break;
					}
				}
			}
		} 
		if (sprite != null) {
			sprite.reset();
			return sprite;
		}
		return null;
	}
	
	/**
	 * Rebuilds the visible list from acquiredSprites each frame. Inactive entries are cleared from
	 * acquiredSprites here, which frees their slots for acquire. Both arrays hold 50, so visibleCount
	 * cannot pass 50.
	 */
	public final void collectVisible() {
		// All 50 slots are cleared, not just the old visibleCount, so no stale entry remains past
		// the new count.
		for (int i = this.visibleSprites.length - 1; i >= 0; --i) {
			this.visibleSprites[i] = null;
		}
		this.visibleCount = 0;
		for (int j = 0; j < this.acquiredSprites.length; ++j) {
			if (this.acquiredSprites[j] != null) {
				if (this.acquiredSprites[j].active) {
					this.visibleSprites[this.visibleCount++] = this.acquiredSprites[j];
				}
				else {
					this.acquiredSprites[j] = null;
				}
			}
		}
		// Only the first visibleCount entries are sorted.
		sortByPriority(this.visibleSprites);
	}
	
	/**
	 * Exchange sort with higher priority first: for each position i, any later entry with a
	 * greater priority is swapped into i. Equal priorities are not swapped. Example: priorities
	 * 1,5,3 become 5,1,3 after i=0, then 5,3,1 after i=1.
	 */
	private void sortByPriority(final Sprite[] sprites) {
		final int visibleCount = this.visibleCount;
		for (int i = 0; i < visibleCount; ++i) {
			for (int j = i + 1; j < visibleCount; ++j) {
				if (sprites[j].priority > sprites[i].priority) {
					final Sprite sprite = sprites[j];
					sprites[j] = sprites[i];
					sprites[i] = sprite;
				}
			}
		}
	}

	public final void updateAll() {
		// Walks the sorted list from the end, so the lowest priority sprite is updated first. For
		// each sprite, update runs before updateFrame.
		for (int i = this.visibleCount - 1; i >= 0; --i) {
			this.visibleSprites[i].update();
			this.visibleSprites[i].updateFrame();
		}
	}
	
	public final void renderAll(final FrameContext frameContext, final Graphics graphics) {
		// Draws from lowest to highest priority. With priorities 5,3,1, the priority 5 sprite is
		// drawn last.
		for (int i = this.visibleCount - 1; i >= 0; --i) {
			this.visibleSprites[i].draw(frameContext);
		}
	}
	
	/**
	 * Builds one sprite of the given type and loads its resource ids. Types 0 to 6 build a Fighter
	 * and types 10 to 27 an EffectSprite, and types 19 to 25 use the same ids as types 0 to 6. A
	 * type with no case, such as 7 or 100, returns null. A failed load also returns null, and
	 * either null makes allocatePage drop the page.
	 */
	public static Sprite createSprite(final int type) {
		Sprite sprite = null;
		
		switch (type) {
			
			
			case 0: {
				// Fighter types load three ids. Type 0 asks for ids 2, 0 and 3, which are
				// /Animation/Act_01.png, /Animation/Item_01.png and /Animation/Act_01.anim.
				if (!(sprite = new Fighter()).loadResources(new int[] { 2, 0, 3 })) {
					return null;
				}
				sprite.type = 0;
				break;
			}
			
			case 1: {
				if (!(sprite = new Fighter()).loadResources(new int[] { 4, 0, 5 })) {
					return null;
				}
				sprite.type = 1;
				break;
			}
			
			case 2: {
				if (!(sprite = new Fighter()).loadResources(new int[] { 6, 0, 7 })) {
					return null;
				}
				sprite.type = 2;
				break;
			}
			
			case 3: {
				if (!(sprite = new Fighter()).loadResources(new int[] { 8, 0, 9 })) {
					return null;
				}
				sprite.type = 3;
				break;
			}
			case 4: {
				if (!(sprite = new Fighter()).loadResources(new int[] { 27, 0, 28 })) {
					return null;
				}
				sprite.type = 4;
				break;
			}
			
			case 5: {
				if (!(sprite = new Fighter()).loadResources(new int[] { 29, 0, 30 })) {
					return null;
				}
				sprite.type = 5;
				break;
			}
			
			case 6: {
				if (!(sprite = new Fighter()).loadResources(new int[] { 31, 0, 32 })) {
					return null;
				}
				sprite.type = 6;
				break;
			}
			
			case 10: {
				// Types 10, 11 and 12 load the same ids and differ only in the type value set
				// afterwards.
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 0, 10 })) {
					return null;
				}
				
				sprite.type = 10;
				break;
			}
			case 11: {
				
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 0, 10 })) {
					return null;
				}
				
				sprite.type = 11;
				break;
			}
			case 12: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 0, 10 })) {
					return null;
				}
				
				sprite.type = 12;
				break;
			}
			
			case 13: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 1, 11 })) {
					return null;
				}
				sprite.type = 13;
				break;
			}

			
			case 14: {
				// Types 14 to 18 all use ids 35 and 36, so they share one cached image and one
				// cached animation.
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 35, 36 })) {
					return null;
				}
				sprite.type = 14;
				break;
			}

			
			
			case 15: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 35, 36 })) {
					return null;
				}
				sprite.type = 15;
				break;
			}
			
			case 16: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 35, 36 })) {
					return null;
				}
				sprite.type = 16;
				
				break;
			}
			
			case 17: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 35, 36 })) {
					return null;
				}
				sprite.type = 17;
				break;
			}
			
			case 18: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 35, 36 })) {
					return null;
				}
				sprite.type = 18;
				
				break;
			}
			
			case 19: {
				// Types 19 to 25 print their type to standard output each time one is built.
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 2, 0, 3 })) {
					return null;
				}
				System.out.println("creat type: " + type);
				
				sprite.type = 19;
				break;
			}
			
			case 20: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 4, 0, 5 })) {
					return null;
				}
				System.out.println("creat type: " + type);
				
				sprite.type = 20;
				break;
			}
			
			case 21: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 6, 0, 7 })) {
					return null;
				}
				System.out.println("creat type: " + type);
				
				sprite.type = 21;
				break;
			}
			
			case 22: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 8, 0, 9 })) {
					return null;
				}
				System.out.println("creat type: " + type);
				
				sprite.type = 22;
				
				break;
			}
			
			case 23: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 27, 0, 28 })) {
					return null;
				}
				System.out.println("creat type: " + type);
				
				sprite.type = 23;
				break;
			}
			
			case 24: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 29, 0, 30 })) {
					return null;
				}
				System.out.println("creat type: " + type);
				
				sprite.type = 24;
				break;
			}
			
			case 25: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 31, 0, 32 })) {
					return null;
				}
				System.out.println("creat type: " + type);
				
				sprite.type = 25;
				break;
			}
			
			case 26: {
				// the load result is not checked for this type
				(sprite = new EffectSprite()).loadResources(new int[] { 43, 44 });
				
				sprite.type = 26;
				break;
			}
			
			case 27: {
				if (!(sprite = new EffectSprite()).loadResources(new int[] { 45, 46 })) {
					return null;
				}
				
				sprite.type = 27;
				break;
			}

		}
		return sprite;
	}

	public static final Object getResource(final int id) {
		// Passes false, so no drawing warning is printed.
		return loadResource(id, false);
	}
	
	/**
	 * whileDrawing only adds a warning when a resource is loaded during drawing; loading is the same
	 * either way. Returns null once a resource is marked not available.
	 */
	public static final Object loadResource(final int id, final boolean whileDrawing) {
		// An id marked not available returns null at once and is not loaded again. An id outside
		// the array throws ArrayIndexOutOfBoundsException.
		if (!resourceAvailable[id]) {
			return null;
		}
		if (resourceCache[id] == null) {
			if (whileDrawing) {
				System.out.println("warnning:should not load int draw!!ID: " + id);
			}
			final String path = SpriteManager.resourcePaths[id];
			// Only png and anim paths load. Any other suffix leaves the cache null, so the
			// resource is marked not available below.
			if (path.endsWith("png")) {
				// If ImageLoader.load gives null, the check below marks the id not available.
				SpriteManager.resourceCache[id] = ImageLoader.load(path);
			}
			else if (path.endsWith("anim")) {
				final AnimationLoader animationLoader = new AnimationLoader();
				// The loader is cached before load runs, so the catch below must clear the slot to
				// keep a loader whose load threw out of the cache.
				SpriteManager.resourceCache[id] = animationLoader;
				try {
					animationLoader.load(path);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("read ani error: " + ex + " " + path);
					resourceCache[id] = null;
				}
			}
		}
		// a resource that failed to load is not tried again
		if (resourceCache[id] == null) {
			resourceAvailable[id] = false;
		}
		return resourceCache[id];
	}
	
	/**
	 * Clears only the cache. The available flag stays set, so the next getResource loads it again.
	 */
	public static final void releaseResource(int id) {
		resourceCache[id] = null;
	}
	
	// resources 16 and 22 stay cached
	public static final void clearResources() {
		for (int i = 0; i < resourceCache.length; ++i) {
			// Every other id goes through releaseResource, so it loads again on its next
			// getResource unless it is marked not available.
			if (i != 16 && i != 22) {
				releaseResource(i);
			}
		}
	}
	
	static {
		resourcePaths = new String[] { "/Animation/Item_01.png", "/Animation/Item_04.png", "/Animation/Act_01.png", "/Animation/Act_01.anim", "/Animation/Act_02.png", "/Animation/Act_02.anim", "/Animation/Act_03.png", "/Animation/Act_03.anim", "/Animation/Act_04.png",
			"/Animation/Act_04.anim", "/Animation/Act_08.anim", "/Animation/Act_09.anim", "/Image/B_01.png", "/Animation/Item_02.png", "/Animation/Item_03.png", "/Animation/UI.anim", "/Image/biaotidazi.png", "/Image/queding_fanhui.png",
			"/Image/renwu_xiaozi.png", "/Image/shuzi.png", "/Image/sm_touxiang.png", "/Image/tiaozhan.png", "/Image/load.png", "/Image/renming.png", "/Image/rouxiang_biankuang.png", "/Image/shengbai.png", "/Image/zhucaidan_wenzi.png",
			"/Animation/Act_05.png", "/Animation/Act_05.anim", "/Animation/Act_06.png", "/Animation/Act_06.anim", "/Animation/Act_07.png", "/Animation/Act_07.anim", "/Image/jushu.png", "/Image/zhandoukaishi.png", "/Animation/Act_08.png",
			"/Animation/Act_10.anim", "/Image/lianjishuzi.png", "/Image/lianji.png", "/Image/renzhan.png", "/Image/jieju.png", "/Image/youjiancaidan.png", "/Image/fengmian.png", "/Animation/Item_05.png", "/Animation/Act_11.anim", "/Animation/Act_09.png",
			"/Animation/Act_12.anim", "/Animation/feng_mian.png", "/Animation/fengmian_shanguang.png", "/Animation/feng_mian.anim", "/Image/piantou_touxiang.png",
			"/Image/touxiang_kuang.png", "/Image/LOGO.png", "/Image/anjiantishi.png", "/Image/huoyan.png", "/Image/huoyanshuzi.png", "/Image/keys.png" };
		// Both arrays match resourcePaths in length, so every valid id has one cache slot and one
		// flag.
		SpriteManager.resourceCache = new Object[SpriteManager.resourcePaths.length];
		resourceAvailable = new boolean[SpriteManager.resourcePaths.length];
		// Every id starts available, and only a failed load in loadResource turns its flag off.
		for (int i = 0; i < SpriteManager.resourceAvailable.length; i++) {
			SpriteManager.resourceAvailable[i] = true;
		}
	}
}
