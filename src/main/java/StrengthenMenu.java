/*
 * Runs an equipment enhancement screen where the player places one piece of equipment and three
 * gems into slots, then confirms to see the cost. `mode` drives a small state machine: 1 moves a
 * cursor over five rows, 2 overlays an equipment picker, and 3 overlays a gem picker. `open` must
 * run first, because it loads item data, builds both pickers with `refreshLists` and enters mode
 * 1. `paint` and `handleKey` read the same state (`mode`, `cursor`, `slots`, `selectedEquip`).
 * Placing an item takes it out of the inventory, and leaving with the back key puts every placed
 * item back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StrengthenMenu
{
		/**
		 * Colour of the enhance label when the cursor is on its row; the next constant is used on
		 * every other row.
		 */
		private static final int strengthTextDefaultColor = 16769861;
		private static final int strengthTextDisableColor = 6578786;
    /**
     * 1 = navigating the slot rows, 2 = equipment picker open, 3 = gem picker open; any other
     * value draws no picker and ignores keys.
     */
    private byte mode;
    /**
     * 装备列表
     */
    private ItemMenu equipList;
    /**
     * Picker for gems. It is rebuilt from the inventory by `refreshLists`, and its selected id is
     * a gem item id.
     */
    private ItemMenu gemList;    
    /**
     * 当前选中的装备
     */
    Equipment selectedEquip;
    /**
     * 项目焦点： 0-选择装备，1-选择宝石0，2-宝石1，3-宝石2，4-强化
     */
    byte cursor;
    
    /**
     * 宝石id
     */
    short[] slots = new short[] {0,0,0};
		/**
		 * One equipment row, one row per gem slot and the enhance row, giving 5. `cursor` stays in
		 * 0..slotCount-1, and the last index is the enhance row.
		 */
		private byte slotCount = (byte) (slots.length+2);
		/**
		 * 初始化
		 */
    public final void open()
    {    	
      // In debug builds the image cache is cleared both before and after item data and list icons
      // are loaded.
      if (GameConfig.debug)
      {
      	ImageLoader.clearCache(0);
      }
      
      GameData.loadItemData();
      refreshLists();
      mode = 1;
      if (GameConfig.debug)
      {
      	ImageLoader.clearCache(0);
      }
    }
    /**
     * 绘制
     */
    public final void paint(Graphics g)
    {    	
    	// While a sub-scene is active it owns the screen; if the flag is set but no sub-scene
    	// exists, nothing is drawn this frame.
    	if (Game.session.hasSubScene)
			{
    		if (Game.session.subScene==null) return;
    		
				Game.session.subScene.paint(g);
				return;
			}
    	
    	// Side padding depends on screen width: at least 320 gives 40, at most 176 gives 5, and
    	// anything else gives 13. For a 240-wide screen, bgX is 18 and bgWidth is 240 - 36 = 204.
    	byte padding = 13;
      if (Game.instance.screenWidth >= 320)
      {
      	padding = 40;
      }
      else if (Game.instance.screenWidth <= 176)
      {
      	padding = 5;
      }
      
      
			// 清屏
			MenuScreen.fillBackground(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
			
      //背景
      MenuScreen.drawFrame(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
								
			if (!Game.instance.hudHidden)
      {
        GameUi.drawStatusBar(g, (byte) 3);
      }
			

    	byte margin = 5;
      //背景
      int bgX = padding + margin;
      int bgY = margin;
      int bgWidth = Game.instance.screenWidth - bgX * 2;
      // The box stops above the bottom HUD bar, which shows the description text, with 4 more
      // pixels of space.
      int bgHeight = Game.instance.screenHeight - margin - (GameUi.hudHeight + GameUi.barMargin) - 4;
      MenuScreen.drawFramedBox(g, bgX, bgY, bgWidth, bgHeight, 15782982);
      
      //适配框
      int listPadding = 13;
      int listY = bgY + listPadding;
      int listHeight = bgHeight - listPadding * 2;
      
      //装备览框
      int borderPadding = 5;
      int borderColor = 364961;
      
      //List
      int menuWidth = 8 * TextUtil.fontHeight;
      if (Game.instance.screenWidth < 240)
      {
      	menuWidth = 6 * TextUtil.fontHeight;
      }
      
      int menuX = (Game.instance.screenWidth - menuWidth) / 2;
      int menuItemHeight = TextUtil.fontHeight + 8;
      // The five rows share listHeight, and whatever is left over is split into slotCount-1 = 4
      // gaps. For example, with listHeight 200 and fontHeight 12, each row is 20 high, the rows
      // total 100 and each gap is 25.
      int allListItemsHeight = slotCount * menuItemHeight;
      int leftHeight = listHeight - allListItemsHeight;
      int rowGap = leftHeight/(slotCount-1);
      // The equipment row sits at listY. Gem rows start one row height plus one gap lower, and the
      // gap is added at the `menuY += rowGap` step below.
      int menuY = listY+menuItemHeight;
      
      //装备名称文本
      int itemNameX = menuX + borderPadding;
            
      // Cursor 0 is the equipment row. It gets the highlight border colour and a cursor backdrop
      // before the slot frame is drawn over it.
      if (cursor == 0)
      {
      	borderColor = 10880000;
      	MenuScreen.drawCursor(g, menuX, listY, menuWidth, menuItemHeight);
      }
      
      ItemMenu.drawSlot(g, menuX, listY, menuWidth, menuItemHeight, borderColor);
      if(selectedEquip!=null)
      {
      	// An equipment id missing from the table gives a negative index, and then the row is left
      	// blank.
      	short equipIndex = Equipment.indexOfId(selectedEquip.itemId);
      	if (equipIndex >= 0)
      	{
      		Image image;
      		// Column 0 of the icon table selects the icon sheet, and column 1 is a 1-based frame
      		// number, so 1 is subtracted when the frame is drawn.
      		byte iconType = Equipment.equipIcons[equipIndex][0];
          image = Equipment.loadIcon(iconType);

          byte iconW = 0;
          byte iconH = 0;

          // Without an icon image the width stays 0, so the name starts right after the 2-pixel
          // offset.
          if (image != null)
          {
              iconW = Equipment.getIconData(iconType)[0];
              iconH = Equipment.getIconData(iconType)[1];

              TextUtil.drawFrame(
                      g,
                      image,
                      iconW,
                      iconH,
                      (short) (Equipment.equipIcons[equipIndex][1] - 1),
                      itemNameX,
                      listY + (menuItemHeight - iconH) / 2,
                      Graphics.LEFT | Graphics.TOP,
                      0);                        
          }

          // Quality starts at 1, so quality 1 maps to qualityColors[0].
          g.setColor(Equipment.qualityColors[selectedEquip.quality-1]);
          g.drawString(Equipment.equipNames[equipIndex] + "+" + selectedEquip.enhanceLevel,
              itemNameX + 2 + iconW,
              listY + (menuItemHeight-TextUtil.fontHeight)/2,
              Graphics.LEFT | Graphics.TOP);
        
      	}
  		}
  		else
  		{
  			g.setColor(11927548);
  	    g.drawString("选择装备",
              Game.instance.screenWidth >> 1,
              listY + (menuItemHeight-TextUtil.fontHeight)/2,
              Graphics.TOP | Graphics.HCENTER);
  		}
      
      menuY +=rowGap;
      for(byte i=0;slots!=null&&i<slots.length;i++) 
      {
      	// Gem row i sits at menuY + i*(row+gap). With the numbers above that is listY + 45, listY
      	// + 90 and listY + 135.
      	int curY = menuY + i * (menuItemHeight + rowGap);
      	borderColor = 364961;

            // Gem slot i is highlighted when the cursor is at i+1, so cursor values 1..3 map to
            // slots 0..2.
            if (cursor == i+1)
            {
            	borderColor = 10880000;
            	MenuScreen.drawCursor(g, menuX, curY, menuWidth, menuItemHeight);
            }
            
            ItemMenu.drawSlot(g, menuX, curY, menuWidth, menuItemHeight, borderColor);
            
            // 宝石名称
            if (slots[i]>0)
            {
            	// A slot holds a gem item id, and 0 marks an empty slot that shows the prompt text
            	// instead.
            	short itemIndex = GameData.indexOfItem(slots[i]);
            	
            	if (itemIndex >= 0)
            	{
            		Image image;
            		byte iconType = GameData.itemIcons[itemIndex][0];
                image = Equipment.loadIcon(iconType);

                byte iconW = 0;
                byte iconH = 0;

                if (image != null)
                {
                    iconW = Equipment.getIconData(iconType)[0];
                    iconH = Equipment.getIconData(iconType)[1];

                    TextUtil.drawFrame(
                            g,
                            image,
                            iconW,
                            iconH,
                            (short) (GameData.itemIcons[itemIndex][1] - 1),
                            itemNameX,
                            curY + (menuItemHeight - iconH) / 2,
                            Graphics.LEFT | Graphics.TOP,
                            0);                        
                }

                // If a gem's first parameter is 13, its second parameter is a 1-based quality
                // level; any other gem uses the first colour.
                g.setColor(Equipment.qualityColors[GameData.itemParams[itemIndex][0] == 13 ? GameData.itemParams[itemIndex][1] - 1 : 0]);  // 同宝石列表
                g.drawString(GameData.itemNames[itemIndex],
                        itemNameX + 2 + iconW,
                        curY + (menuItemHeight-TextUtil.fontHeight)/2,
                        Graphics.LEFT | Graphics.TOP);
              
            	}
      		}
      		else
      		{
      			g.setColor(11927548);
      	    g.drawString("选择宝石",
                  Game.instance.screenWidth >> 1,
                  curY + (menuItemHeight-TextUtil.fontHeight)/2,
                  Graphics.TOP | Graphics.HCENTER);
      		}          
        }   
      
      //绘制强化
      int strengthTextY = menuY + slots.length * (menuItemHeight + rowGap);
      // The enhance label reuses the next row position, listY + 4*(row+gap), and is lit only when
      // the cursor is on the last index.
      int strengthTextColor = (cursor == slotCount-1)?(strengthTextDefaultColor):(strengthTextDisableColor);
      TextUtil.drawOutlinedString(g, "强 化", (Game.instance.screenWidth >> 1), strengthTextY, strengthTextColor, 3684408, Graphics.TOP | Graphics.HCENTER);
        
    	ItemMenu menu = null;    	
    	
    	if (mode == 2)
			{
				menu = equipList;
			}
			else if (mode == 3)
			{
				menu = gemList;
			}
    	
    	// 装备或宝石选择列表
    	if (menu!=null)
    	{
    		// The picker dialog is two thirds of the screen wide (integer division first) and half
    		// as tall, centred on screen. For a 240x320 screen it is 160x160 at (40,80).
    		short dialogWidth = (short) (Game.instance.screenWidth/3 << 1);
    		short dialogHeight = (short) (Game.instance.screenHeight/2);
    		short dialogX = (short) ((Game.instance.screenWidth-dialogWidth)/2);
    		short dialogY = (short) ((Game.instance.screenHeight-dialogHeight)/2);
    		
    		//对话框
    		MenuScreen.drawFramedBox(g, dialogX, dialogY, dialogWidth, dialogHeight, 14599565);
				MenuScreen.drawBackdrop(g, dialogX, dialogY, dialogWidth, dialogHeight, true, 2);
				
				// The list area is inset by 13 on each side. Its width is recomputed from the
				// screen width, and for 240 that is 240 - 2*53 = 134, which equals 160 - 26.
				dialogX += 13;
				dialogY += 13;
				dialogWidth = (short) (Game.instance.screenWidth - dialogX*2);
				dialogHeight -= 13*2;
    		// Cell size and bounds are set again on every paint, so the list follows the current
    		// screen size.
    		menu.setCellSize(26, 26);
    		menu.setBounds(dialogX, dialogY, dialogWidth, dialogHeight);
    		
    		menu.paint(g);
    	}
      
      // The bottom bar describes whatever has focus: in mode 1 the row under the cursor, and in
      // modes 2 and 3 the highlighted list entry.
      StringBuffer buffer = new StringBuffer();
      int penColor = 3618615; 
      
      if (mode==1)
      {
      	if (cursor==0)
      	{
      		 if(selectedEquip!=null)
          {
      			buffer.append(selectedEquip.describe(null, 1));          
      			penColor = Equipment.qualityColors[selectedEquip.quality-1];
          }
      		else
      		{
      			buffer.append("请按确定键选一件强化的装备");
      		}      		
      	}
      	else if (cursor > 0 && cursor<= slotCount-2)
      	{
      		// Gem rows read slots[cursor-1]. A filled slot shows the gem's description, and an
      		// empty one shows a prompt.
      		if (slots!=null && slots[cursor-1]>0)
          {
      			short itemIndex;

      	    if ((itemIndex = GameData.indexOfItem(slots[cursor-1]))>=0) 	
      			  buffer.append(GameData.itemDescriptions[itemIndex]);
          }
      		else
      		{
      			buffer.append("请按确定键选一个强化宝石");
      		}      		
      	}
      	else if (cursor == slotCount-1)
      	{
      		buffer.append("请按确定键强化装备");
      	}
      }
      else if (mode==2)
  		{
  			Equipment e;
      	
      	// The equipment list uses item serials as its ids, so the description is looked up by
      	// serial.
      	if (GameData.equipStore!=null&&(e=GameData.findEquipment(equipList.selectedId()))!=null)
  			{
      		buffer.append(e.describe(null, 1));
      		penColor = Equipment.qualityColors[e.quality-1];
  			}
  		}
      else if (mode==3)
			{
    			short itemIndex;

          if ((itemIndex = GameData.indexOfItem(gemList.selectedId()))>=0) 
        	{
          	buffer.append(GameData.itemDescriptions[itemIndex]);
        	}
			}
      
      g.setColor(penColor);
      MenuScreen.drawText(g, buffer.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth, GameUi.barRectHeight);
    }
    /**
     * 按键
     */
    public final void handleKey(int key)
    {
    	// Any exception raised while handling a key is printed and dropped, so the screen stays
    	// open.
    	try
      {	
	    	if (Game.session.hasSubScene)
				{
	    		if (Game.session.subScene==null) return;
	    		
					Game.session.subScene.handleKey(key);
					return;
				}
	    	
	    	// Scroll state is reset on every key that reaches this screen. Keys handled by a
	    	// sub-scene return before this point.
	    	GameUi.resetScrollState();
	    	
	    	if (mode==1)
        {
            // 确定键
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE)
            {
            	if (cursor == 0)
    	    	{
    	    		// The picker opens when an item is already selected even if the bag is empty;
    	    		// the lists are rebuilt first so they match the current inventory.
    	    		if (selectedEquip==null&&GameData.equipStore==null)
            		Game.instance.showMessage("包中无装备", true);
            	else
            	{
            		refreshLists();
              		mode = 2;
            	}
    	    	}
            	else if (cursor > 0&&cursor <= slotCount-2 )
    	    	{
            		// The gem list is rebuilt from the inventory before checking whether any gem
            		// is available to place.
            		refreshLists();
            		if (gemList!=null&&gemList.size()>0)
            		{
              		mode = 3;
            		}
            		else
            		{
            			Game.instance.showMessage("无强化宝石", true);
            		}    	
            	}
            	else if (cursor == slotCount-1)
            	{
            		if (selectedEquip==null)
            		{
            			Game.instance.showMessage("请选一件装备", true);
            		}
            		else
            		{
            			// Enhancing needs all three gem slots filled, since any 0 means an empty
            			// slot.
            			if (TextUtil.contains(slots, 0))
            			{
            				Game.instance.showMessage("宝石不足", true);
            			}
            			else
            			{
            				if (selectedEquip.enhanceLevel>=Equipment.enhanceCap)
              		  {
              				Game.instance.showDialog("抱歉，每件装备只能强化到+10", (byte) 0, 0);	
              		  }
            				else
            				{
            					// `enhance` is given the three gem ids and returns the silver
            					// cost. That cost goes into the confirmation dialog.
            					short costMoney = selectedEquip.enhance(slots, 0);
            					String text = new StringBuffer().append("强化该装备需花费银两").append(costMoney).append("，是否强化？").toString();
                    Game.instance.showDialog(text, (byte) 1, 10);
            				}	
            			}
            		}
            			
            		
            	}
                
            } // 取消
            else if (key == KeyCodes.KEY_BACK)
            {
							// 宝石返回到包里
							for(byte i = 0;i<slots.length;i++)
              {
								// Each placed gem goes back to the inventory, and its slot is
								// cleared so it cannot be returned twice.
								if (slots[i]>0)
								{
									GameData.addItem(slots[i], 1);
									slots[i]=0;
								}
              }
								// 装备返回到包里
							if (selectedEquip!=null)
              {
								// The equipment goes back to the bag row matching its slot type
								// (1-based type, 0-based row).
								byte slot = -1;
								
								if (selectedEquip!=null)
									slot = (byte) (selectedEquip.getSlotType()-1);
								
          			if (slot>=0) 
          				GameData.equipStore[slot] = GameData.appendEquipment(GameData.equipStore[slot], selectedEquip);
          			
          			selectedEquip = null;
              }
              	
          		// Session cleanup happens only after all items are back in the inventory: the
          		// forge reference is cleared, map music resumes and scene 0 is selected.
          		Game.session.forge = null;
          		Game.session.playMapMusic();
          		
          		Game.session.resume();
            	
            	if(GameConfig.debug)
        		  ImageLoader.clearCache(0);
            	Game.session.sceneId = 0;
            }
            else if (key == Canvas.UP) // 上
            {
                // The cursor wraps: moving up from row 0 gives -1, which becomes the enhance row,
                // and moving down from it returns to 0.
                if (--cursor < 0) cursor = (byte) (slotCount-1);
            }
            else if (key == Canvas.DOWN) // 下
            {
    	    	if (++cursor > slotCount-1) cursor = 0;
            }
            
        }
	    	else if (mode==2)
        {
            // Confirm takes the highlighted equipment and returns to the slot rows, back returns
            // unchanged, and any other key moves within the list.
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE)
            {
            	pickEquip();
            	mode = 1;
            }
            else if (key == KeyCodes.KEY_BACK)
            {
            	mode = 1;
            }
            else
            {
            	equipList.handleKey(key, true);
            }
        }
	    	else if (mode==3)
        {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE)
            {
            	// Placing a gem in an empty slot takes one from the inventory. Replacing a gem
            	// takes the new one and puts the old id back, so the total gem count is kept.
            	if (slots[cursor-1]<=0)
            	{
            		slots[cursor-1] = gemList.selectedId();
            		GameData.removeItem(slots[cursor-1], 1);
            	}
            	else
            	{
            		short oldId = slots[cursor-1];
            		slots[cursor-1] = gemList.selectedId();
            		GameData.removeItem(slots[cursor-1], 1);
            		GameData.addItem(oldId, 1);
            	}
            	mode = 1;
            }
            else if (key == KeyCodes.KEY_BACK)
            {
            	mode = 1;
            }
            else
            {
            	gemList.handleKey(key, true);
            }
        }
      }
      catch (Exception e)
      {
    		e.printStackTrace();
      }
    }
    
		/**
		 * Rebuilds both pickers from the inventory: the equipment list from every row of
		 * `equipStore`, and the gem list from `itemStacks`. Existing lists are cleared rather than
		 * recreated.
		 */
		private void refreshLists()
		{
			if (equipList==null)
    	{
    		equipList = new ItemMenu();
    		equipList.kind = 2;
    		equipList.layout = 0;
    	}
    	else
    	{
    		equipList.clear();
    	}
    	
    	Image image = null;
    	byte iconType = 0;
    	byte iconWidth = 0;
    	byte iconHeight = 0;
    	
    	for (short i = 0; GameData.equipStore !=null&&i < GameData.equipStore.length; i++)
      {
          for (short j = 0; GameData.equipStore[i] != null&&j < GameData.equipStore[i].length; j++)
          {
        	  short ei;
              // Equipment with an unknown item id is left out of the list.
              if ((ei = Equipment.indexOfId(GameData.equipStore[i][j].itemId)) >= 0)
              {
            	  if (Equipment.equipIcons!=null)
            	  {
            		  iconType = Equipment.equipIcons[ei][0];
            		  image = Equipment.loadIcon(iconType);
            		  iconWidth = Equipment.getIconData(iconType)[0];
            		  iconHeight = Equipment.getIconData(iconType)[1];
            		  // `iconType` is reused here. After loading the sheet it is turned into the
            		  // 0-based frame index that `addItem` receives.
            		  iconType = (byte) (Equipment.equipIcons[ei][1]-1);
            	  }
            	  
            		// Each entry uses the equipment serial as its id and a count of 1. Its colour
            		// and level come from its 1-based quality.
            		equipList.addItem(Equipment.equipNames[ei] + "+" + GameData.equipStore[i][j].enhanceLevel, 
            			image, 
            			iconWidth,
            			iconHeight,
            			iconType, 
            			GameData.equipStore[i][j].serial, 
            			1, Equipment.qualityColors[GameData.equipStore[i][j].quality-1], GameData.equipStore[i][j].quality-1);
              }
          }
      }
    	
    	if(equipList.size()>0) equipList.cursor = 0;
        
    	if (gemList==null)
    	{
    		gemList = new ItemMenu();
    		gemList.kind = 2;
    		gemList.layout = 1;
    	}
    	else
    	{
    		gemList.clear();
    	}
    	
    	    	
    	for (short i = 0; GameData.itemStacks !=null&&i < GameData.itemStacks.length; i++)
      {
          short gi;
          // Only items of type 6 go into the gem list. Each stack entry holds an item id at index
          // 0 and a count at index 1.
          if ((gi = GameData.indexOfItem(GameData.itemStacks[i][0])) >= 0 && GameData.itemTypes[gi] == 6) // 宝石
          {
        	  if (GameData.itemIcons!=null)
        	  {
        		  iconType = GameData.itemIcons[gi][0];
        		  image = Equipment.loadIcon(iconType);
        		  iconWidth = Equipment.getIconData(iconType)[0];
        		  iconHeight = Equipment.getIconData(iconType)[1];
        		  iconType = (byte) (GameData.itemIcons[gi][1]-1);
        	  }
        	  byte effectKind = (byte) GameData.itemParams[gi][0];
        	  // Gems without effect kind 13 default to quality 1, the first colour, as on the slot
        	  // rows.
        	  byte qualityLevel = 1;
        	  if (effectKind == 13)
        	  {
        		  qualityLevel = (byte) GameData.itemParams[gi][1];
        	  }
        		gemList.addItem(GameData.itemNames[gi], image, iconWidth, iconHeight, iconType, GameData.itemStacks[i][0], GameData.itemStacks[i][1], Equipment.qualityColors[qualityLevel-1], qualityLevel-1);
          }
      }
    	
    	// The cursor goes back to the first entry only when the list is not empty.
    	if(gemList.size()>0) gemList.cursor = 0;
        
		}
		/**
		 * 选择装备
		 */
  	private void pickEquip()
  	{
        if (equipList!=null)
      	{
          short serial;
          // The highlighted serial finds the equipment, and its slot type gives the bag row where
          // it is stored.
          Equipment picked = GameData.findEquipment(serial=equipList.selectedId());
          
          short pos = -1;
          byte slot = -1;
          if (picked!=null)  slot = (byte) (picked.getSlotType()-1);
    			
          if (slot>=0)
    			{
						// The linear search finds the item's position in its row by serial.
						for(short j = 0;GameData.equipStore!=null&&GameData.equipStore[slot]!=null&&j<GameData.equipStore[slot].length;j++)
  	        {
							if (GameData.equipStore[slot][j].serial==serial)
							{
								pos = j;
								break;
							}
  	        }
						
						// 替换出来
						short oldEquipId = 0;
						Equipment oldEquip = null;
						
						if (selectedEquip!=null)
						{
							oldEquipId = selectedEquip.itemId;
							oldEquip   = selectedEquip;
						}
						
						selectedEquip = new Equipment();
						
						// The picked item is held in `selectedEquip` before it is removed from its
						// row, so the reference survives the removal.
						selectedEquip = GameData.equipStore[slot][pos];
						GameData.equipStore[slot] = GameData.removeEquipment(GameData.equipStore[slot], pos);

						// A previously selected item, one with a non-zero id, goes back to its own
						// row. This append runs after the removal, so `pos` still points at the
						// picked entry even when both items share a row.
						if (oldEquipId>0)
						{
							// 装备返回到包里
							byte oldSlot = (byte) (oldEquip.getSlotType()-1);
							GameData.equipStore[oldSlot] = GameData.appendEquipment(GameData.equipStore[oldSlot], oldEquip);
		    		}
    			}
      	}
  	}
}
