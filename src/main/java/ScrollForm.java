/*
 * Holds a vertical list of Item rows plus left and right softkey items, and handles focus,
 * scrolling, key input and drawing for them. Rows are added with append or appendText, which
 * word-wraps through wrapText. layout must then run to compute the total height, the centring
 * offset, the visible window and the first focusable row. handleKey moves focus through moveFocus
 * or cycles option rows, then passes the chosen item to the listener; a chosen item of kind 3
 * becomes the current panel. paint draws the softkey labels or icons, then the visible rows from
 * firstVisible, recording each row's drawn position.
 */
import java.util.Vector;

/**
 * Scrollable list of item rows with softkey labels. Rows are added via
 * append/appendText.
 */
public final class ScrollForm {
	public AppScreen listener;

	public Item leftItem, rightItem;
	private String leftLabel;
	String rightLabel;
	public OffscreenImage leftIcon = null, rightIcon = null;
    
    public static Sprite leftArrow = null;
    public static Sprite rightArrow = null;
	
	public int leftFrame, rightFrame;
	/**
	 * anchor sets how paint positions each row. 17 masks to 1 horizontally, which shifts a row
	 * left by half its width, and to 16 vertically, which applies no vertical shift.
	 */
	public int anchor = 17, offsetX = 0, offsetY = 0;

	/**
	 * Rows in display order; focusIndex, firstVisible and paint all index into this Vector.
	 */
	Vector items = new Vector();
	public boolean scrollable, selectable;
	
	private boolean defaultVisible = true, leftVisible = true;
	public boolean rightVisible = true;
	public Item focusedItem;
	
 	public int focusIndex = -1;
 	protected int firstVisible;
	/**
	 * Stays -1 until computeVisibleCount first runs. paint's countdown never reaches zero for -1
	 * or 0, so in that case every row from firstVisible is drawn.
	 */
	private int visibleCount = -1;
	private int width;
	/**
	 * A positive maxHeight replaces height as the window limit, and when it exceeds the rows'
	 * total height layout centres the rows within it.
	 */
	public int height = 0, maxHeight = -1;
	private int totalHeight;
	private int topOffset = 0;
	
    /**
     * Bit 0x2 makes rows use itemStyle whether focused or not. 0x20 lets focus jump past the
     * window edge. 0x2000 stops the focused row from choosing the left label and keeps key 14 from
     * selecting it.
     */
    public int flags;
    private int padding = 0;
    
    private boolean dirty = false;

    public int itemStyle = 2;
 
    private int labelStyle = 2;

	public ScrollForm(int width, int height) {
		this.width = width;
		this.height = height;
 	}

	public final Item append(Item item) {
		// Only append records the row position in item.index; appendText does not set it.
		item.index = (short) items.size();
		items.addElement(item);
 		return item;
	}

	public final void appendText(String text) {
		int start, end;
		String line;
 		final int style = this.itemStyle;

		// An empty string still adds one blank row with its gap.
		if (text.length() == 0) {
			Item item;
			(item = new Item(1, " ")).style = (byte) style;
			item.gap = 2;
			items.addElement(item);

		} else {
			start = 0;

			// Text is cut at each '\n' and each segment is wrapped separately. For "a\n\nb" the
			// segments are "a", "" and "b", and the empty one gives one empty row. A trailing '\n'
			// adds nothing, because start then equals the length.
			if ((end = text.indexOf("\n")) < 0)
				end = text.length();

			while (start < text.length()) {
				line = text.substring(start, end);

				String[] lines = wrapText(line, width, style);

				for (int k = 0; k < lines.length; ++k) {
					Item item;
					(item = new Item(1, lines[k])).style = (byte) style;
					item.gap = 2;
					items.addElement(item);
				}

				start = end + 1;

				if ((end = text.indexOf("\n", start)) < 0)
					end = text.length();
			}
		}
	}

 	/**
 	 * Characters after which wrapText may break a line; the break character stays at the end of
 	 * the token before it.
 	 */
 	static private char[] wrapChars = {
        '\n',  // Line Feed
        ' ' ,  // Space
        ',' ,  // Comma
        '?',   // Question Mark
        '-',   // Dash
        ':',   // Colon
        ';',   // Semicolon
        '/',   // Slash
        '.',   // Period
        '"',   // Double Quotes
        '!'    // Exclamation Mark
    };
 
    /**
     * Must run after rows are added or sizes change. It resets the window to the top and
     * recomputes focus, size and labels.
     */
    public final void layout() {
        firstVisible = 0;
        focusIndex = -1;

        // Reset hyperlinks to their normal state.
        int count = items.size();

        for (int i = 0; i < count; i++) {
            Item item;

            // Kind 0 rows lose any focus styling from earlier before focus is chosen again.
            if ((item = (Item)items.elementAt(i)).kind == 0) {
                item.style = item.defaultStyle;
            }
        }

        // Determine number of items visible

        computeVisibleCount();

        // Get total height

        {
            totalHeight = 0;

            for (int k = 0; k < items.size(); k++) {
                Item item = (Item) items.elementAt(k);
                totalHeight += item.gap + item.height();
            }
        }

        // For example, maxHeight 200 and totalHeight 120 give topOffset 40, which centres the
        // rows; otherwise rows start at the top.
        if (maxHeight > totalHeight) {
        	// center
        	topOffset = (maxHeight - totalHeight) >> 1;
        }
        else {
        	topOffset = 0;
        }

        // Find first focusable item

        {
            int finish;

            // Scans only the visible rows for the first focusable one, and if none is found focus
            // falls on the last visible row. With no visible rows, focusIndex ends at -1 and
            // focusedItem keeps its previous value.
            for (finish = Math.min(visibleCount, items.size());
                 ++focusIndex < finish && !((Item)items.elementAt(focusIndex)).isFocusable();)
                ;

            if (focusIndex == finish) {
                focusIndex = finish - 1;
            }

            if (focusIndex >= 0) {
                focusedItem = (Item)items.elementAt(focusIndex);
            }
        }

        // Update the softkey menu

        updateLabels();
    }

    private void computeVisibleCount() {
        // Counts rows from firstVisible until one would end below the limit, adding each gap after
        // that row's check. For example, height 100 with 30-high rows and gap 2 fits rows ending
        // at 30, 62 and 94, so visibleCount is 3.
        int lastVisibleY = this.height;

        if (maxHeight > 0) {
            lastVisibleY = maxHeight;
        }

        int contentY = 0;
        int visible;

        for (visible = firstVisible; visible < items.size() && !items.isEmpty();) {
            Item item = (Item) items.elementAt(visible);

            if ((contentY += item.height()) > lastVisibleY) {
                break;
            }

            contentY += item.gap;

            visible++;
        }

        visibleCount = visible - firstVisible;
    }

    private void moveFocus(boolean up) {
        if (items.isEmpty()) {
            return;
        }

        if (up) {
            // Upward moves may reach one row above the window, or any row when flag 0x20 is set.
            // The walk stops on the first focusable row, or else at that limit, so focus can land
            // on a row that is not focusable.
            int firstIndex = Math.max(0, firstVisible - 1);

            if ((flags & 0x20) != 0) {
                firstIndex = 0;
            }

            Item item;

            while (focusIndex > firstIndex) {               
                item = (Item)items.elementAt(--focusIndex);

                if (item.isFocusable()) {
                    break;
                }
            }

            // Scrolls so the newly focused row becomes the first visible one.
            if (focusIndex < firstVisible) {
                firstVisible = focusIndex;
                computeVisibleCount();
            }
        }
        else {
            int lastVisible = (firstVisible + visibleCount) - 1;
            // Downward moves may reach one row past the window, clamped to the last row.
            int lastIndex = Math.min(items.size() - 1, lastVisible + 1);

            if ((flags & 0x20) != 0) {
                lastIndex = items.size() - 1;
            }

            Item item;

            while (focusIndex < lastIndex) {
                item = (Item)items.elementAt(++focusIndex);

                if (item.isFocusable()) {
                    break;
                }
            }

            // Scrolls one row at a time until the focused row fits, recomputing the window at each
            // step because rows can differ in height.
            while (focusIndex > lastVisible) {
                firstVisible++;
                computeVisibleCount();
                lastVisible = (firstVisible + visibleCount) - 1;
            }
        }

        focusedItem = (Item) items.elementAt(focusIndex);

        // Update the softkey menu
        updateLabels();
    }

    public final void updateLabels() {
        leftLabel = null;
        rightLabel = null;

        if (focusedItem != null && (flags & 0x2000) == 0) {
            // Left label precedence: a kind 4 left item shows message 12 and uses its value as the
            // icon, and a kind 1 left item shows its own string. Failing both, a focused kind 0
            // row picks message 26 or 13.
            if (leftItem != null && leftItem.kind == 4) {
                leftLabel = AppScreen.messages[0][12];
                leftIcon = (OffscreenImage) ((leftItem.value));
            }
            else if (leftItem != null && leftItem.kind == 1) {
                leftLabel = (String) (leftItem.value);
            }
            else if (focusedItem.kind == 0) {
                // Message 13 is used only for subKinds 4, 1 and 3 whose option is -1; every other
                // kind 0 row gets message 26.
                if ((focusedItem.subKind != 4 && focusedItem.subKind != 1 && (focusedItem.subKind != 3))
                    || focusedItem.option != (-1)) {
                    leftLabel = AppScreen.messages[0][26];
                }
                else {
                    leftLabel = AppScreen.messages[0][13];
                }
            }
        }

        // rightLabel is cleared above and not set in between, so it always comes from
        // labelOf(rightItem).
        if (leftLabel == null) {
            leftLabel = labelOf(leftItem);
        }

        if (rightLabel == null) {
        	rightLabel = labelOf(rightItem);
        }
    }

    /**
     * Kind 0 items with subKind 4 carry their text in value, while subKind 3 items and kind 3
     * items use valueIndex into message table 0. Any other item, or null, has no label.
     */
    private static String labelOf(Item item) {
        if (item != null) {
            if (item.kind == 0) {
                if (item.subKind == 4) {
                    return (String) item.value;
                }
                else if (item.subKind == 3) {
                    return AppScreen.messages[0][item.valueIndex];
                }
            } else if (item.kind == 3) {
                return AppScreen.messages[0][item.valueIndex];
            }
        }

        return null;
    }
    
	public final void handleKey(int keyCode) {
		Item selectedItem = null;

		// Key 13 is handled exactly like key 15, the right-softkey key below.
		if (keyCode == 13) {
			keyCode = 15;
		}

		// Keys 18 and 9 move focus down and keys 17 and 3 move it up. Other keys are checked
		// against a focused kind 0 row first.
		if (keyCode == 18 || keyCode == 9) {
			moveFocus(false);
 		} else if (keyCode == 17 || keyCode == 3) { 		
			moveFocus(true);
 		} else if (focusedItem != null && focusedItem.kind == 0) {
            final boolean requestSelect = keyCode == 16 || keyCode == 6 || keyCode == 19 || keyCode == 20
                        || (keyCode == 14 && (flags & 0x2000) == 0);

            if (requestSelect) {
                selectedItem = focusedItem;

                if (focusedItem.kind == 0) {
					if (focusedItem.subKind == 6) {
						// Option rows of subKind 6, 7 and 5 reuse item.index as the chosen option.
						// Key 19 steps back and the other select keys step forward, wrapping at
						// both ends; with three options, index 2 goes to 0.
						final int optLength = ((int[]) focusedItem.value).length;

						if (keyCode == 19) {
							if (--focusedItem.index < 0) {
								focusedItem.index = (short) (optLength - 1);
							}
						} else {
							if (++focusedItem.index == optLength) {
								focusedItem.index = 0;
							}
						}

					} 
					else if (focusedItem.subKind == 7) {
						final int optLength = ((Object[]) focusedItem.value).length;

						if (keyCode == 19) {
							if (--focusedItem.index < 0) {
								focusedItem.index = (short) (optLength - 1);
							}
						} else {
							if (++focusedItem.index == optLength) {
								focusedItem.index = 0;
							}
						}

					} 
					else if (focusedItem.subKind == 5) {
						final int optLength = ((Object[]) focusedItem.value).length;

						if (keyCode == 19) {
							if (--focusedItem.index < 0) {
								focusedItem.index = (short) (optLength - 1);
							}
						} else {
							if (++focusedItem.index == optLength) {
								focusedItem.index = 0;
							}
						}
					} 
					else if (keyCode == 19 || keyCode == 20) {
						// On other rows keys 19 and 20 select nothing, and the softkey fallbacks
						// below do not include them.
						selectedItem = null;
					}
				}
			}
		}

		// A select key that chose nothing falls back to the left softkey item, and key 15 falls
		// back to the right one.
		if (selectedItem == null
				&& (keyCode == 14 ||
                    keyCode == 16 ||
                    keyCode == 6)
				&& leftItem != null) {
			selectedItem = leftItem;
		}

		if (selectedItem == null && keyCode == 15
				&& rightItem != null) {
			selectedItem = rightItem;
		}

		if (selectedItem != null) {
			if (listener != null) {
				// The listener hears of the selection before a kind 3 item replaces the current
				// panel with its value.
				listener.onSelect(selectedItem, this);
			}

			// push the panel
			if (selectedItem.kind == 3) {
				AppScreen.instance
						.setCurrentPanel((ScrollForm) ((selectedItem.value)));
			}
		}
	}
 
	public final void paint(Painter painter) {
		int softkeyIconWidth, softkeyIconHeight;

		// softkeyTextX cancels the current translation, so left softkey content starts 1 pixel in
		// from the canvas's left edge.
		int softkeyTextX = -painter.graphics.getTranslateX() + 1;
		int labelX = (painter.graphics.getTranslateX()+(AppScreen.canvasWidth)) - 1;
		
		// draw softkeys

		if (defaultVisible && (leftLabel != null || rightLabel != null)) {

			if (leftIcon != null && leftVisible) {
				if (leftItem != null && leftItem.kind == 4) {
					painter.drawImage(leftIcon, softkeyTextX, ((AppScreen.canvasHeight+(2))) - leftIcon.image.getHeight(), 4 | 32);
				} 
				else {
					// Icons not on a kind 4 item are treated as a strip of six frames, and this
					// value is half a frame width. For example, a 72-pixel strip gives 6, which
					// centres the frame on x.
					softkeyIconWidth = leftIcon.image.getWidth() / 6 >> 1;
					softkeyIconHeight = leftIcon.image.getHeight() >> 1;

					int x = -painter.graphics.getTranslateX() + 24;

			        // The arrow sprite, or images[33] when none is set, sits 24 pixels in from the
			        // edge and 17 above the bottom, and the leftFrame cell is centred on the same
			        // point.
			        if (leftArrow != null) {
			            leftArrow.setPosition(x, (AppScreen.canvasHeight) - 17);
			            leftArrow.animate();
			        }
			        else {
			        	painter.drawImage(AppScreen.images[33], x, (AppScreen.canvasHeight) - 17, 3);
			        }
					
					FrameRenderer.drawCell(leftIcon, 
							x - softkeyIconWidth, 
						 	(AppScreen.canvasHeight) - 17 - softkeyIconHeight,
							2 | 4, 1, leftFrame, 0);
				}
			} 
			else if (leftLabel != null && leftVisible) {
				FontRenderer.drawText(labelStyle, leftLabel, softkeyTextX,
						((AppScreen.canvasHeight)) - 2, 4 | 32);
			}

			if (rightIcon != null && rightVisible) {
				if (rightItem != null && rightItem.kind == 4) {
					painter.drawImage(rightIcon, labelX, ((AppScreen.canvasHeight+(2))) - rightIcon.image.getHeight(), 8 | 32);
				} 
				else {
					softkeyIconWidth = rightIcon.image.getWidth() / 6 >> 1;
					softkeyIconHeight = rightIcon.image.getHeight() >> 1;
					
					int x = painter.graphics.getTranslateX()+(AppScreen.canvasWidth) - 24;
					
					if (rightArrow != null) {
						rightArrow.setPosition(x, (AppScreen.canvasHeight) - 17);
			            rightArrow.animate();
					} else
					{
			        	painter.drawImage(AppScreen.images[33], x, (AppScreen.canvasHeight) - 17, 3);
					}
				
					FrameRenderer.drawCell(rightIcon, 
							x - softkeyIconWidth,
							(AppScreen.canvasHeight) - 17 - softkeyIconHeight,
							2 | 4, 1, rightFrame, 0);
				}
			} 
			else if (rightLabel != null && rightVisible) {
				FontRenderer.drawText(labelStyle, rightLabel, labelX,
						((AppScreen.canvasHeight)) - 2, 8 | 32);
			}
		}

		// form painting begins here
		painter.translate(offsetX, offsetY + topOffset);
		
		// Counts down the rows drawn; the loop also stops at the end of items.
		int rowsLeft = visibleCount;
		Item item; 
		
 		for (int i = firstVisible, finish = items.size(); i < finish; ++i) {
			item = (Item) items.elementAt(i);

			// Update item visual styles according to focus
			if (item.kind == 0 
				|| item.kind == 9) 
			{
				// Rows of kind 0 and 9 take focusStyle when focused and defaultStyle otherwise,
				// unless flag 0x2 makes them all use itemStyle.
				if (i == focusIndex) {
					if ((flags & 2) != 0) {
						item.style = (byte) itemStyle;
					} else {
						item.style = item.focusStyle;
					}
				} 
				else {
					// clear focus
					if ((flags & 2) != 0) {
						item.style = (byte) itemStyle;
					} else {
						item.style = item.defaultStyle;
					}
				}
			}

			// resets clip = full screen area
			
			painter.setClip(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY(),
					AppScreen.canvasWidth, AppScreen.canvasHeight);
			
			// draw item
			{
				final int iWidth = item.width();
				final int iHeight = item.height();
				// item.x and item.y record the row's absolute drawn position, with the gap above
				// the row. They are then adjusted for the anchor.
				item.x = (short) (painter.graphics.getTranslateX() + item.offsetX);
				item.y = (short) (painter.graphics.getTranslateY() + item.gap);

				item.drawWidth = (short) iWidth;
				item.drawHeight = (short) iHeight;

				// 0xd keeps the horizontal anchor bits and 0x32 the vertical ones. A value of 1
				// shifts x left by half the width, so an 80-wide row moves 40; 8 shifts it by the
				// whole width; and 32 shifts y up by the height.
				int anchorX = anchor & 0xd;
				int anchorY = anchor & 0x32;

				switch (anchorX) {
				case 1:
					item.x -= item.drawWidth / 2;
					break;

				case 8:
					item.x -= item.drawWidth;
					break;

				default:
					break;
				}

				switch (anchorY) {
				case 32:
					item.y -= item.drawHeight;
					break;

				default:
					break;
				}

				// A listener takes over drawing of the row; only without one does the item draw
				// itself.
				if (listener != null)
					listener.drawItem(this, item, anchor);
				else
					item.draw(painter, anchor);

				// Moves the origin below this row and its gap so the next row starts there.
				painter.translate(0, item.gap + item.height());

                if (--rowsLeft == 0) {
                    break;
                }			
			}
		}
 	}
	
	public final boolean hasPrevious() {
		if (firstVisible > 0)
			return true;
		return false;
	}

	public final boolean hasNext() {

		// For example, firstVisible 2 and visibleCount 3 with 6 rows give 5 < 6, so more rows lie
		// below the window.
		if (firstVisible + visibleCount < items.size())
			return true;
		return false;
	}

	/**
	 * Wraps a String into lines that fit into maxWidth. The pipe character
	 * '|' is treated as a line break.
	 */
	public static String[] wrapText(String text, final int maxWidth,
			final int style) {
		String record, token, tokenRecord = "", output = "";
		int j, tokenLength, tokenEolIndex, length, charIndex, trimmedLength, charWidth, spaceWidth, eolSum, numLines;

		numLines = 0;
		eolSum = 0;

		// Pipes become newlines first, so they break lines just like '\n'.
		record = text.replace('|', '\n');

		while (record != null && record.length() > 0) {
			length = record.length();

			// The next token ends at the earliest break character in record. For example, "Hello,
			// world" yields "Hello," because ',' at 5 comes before ' ' at 6, which leaves "
			// world".
			tokenEolIndex = 0;
 
			// Let's find next token ...
			for (int cw = 0; cw < wrapChars.length; cw++) {
				// find tokens in text...
				if ((tokenEolIndex = record.indexOf(wrapChars[cw])) < length
						&& tokenEolIndex != -1) {
					length = tokenEolIndex;
				}
			}

			// No break character left, so the whole string makes the token.
			if (length == record.length()) {
				token = record.substring(0, length);
				record = "";
			}
			// Otherwise it's up to and including the next break character.
			else {
				token = record.substring(0, length + 1);
				record = record.substring(length + 1, record.length());
			}

			tokenLength = token.length();

			// Single-character tokens are measured untrimmed so that a lone space still has width.
			// Longer ones are measured without surrounding whitespace, and spaceWidth then adds
			// back the width of one space.
			j = (tokenLength <= 1) ? FontRenderer.measureText(style, token)
                : FontRenderer.measureText(style, token.trim()); // token width

			trimmedLength = token.trim().length();

			spaceWidth = 0;

			if (trimmedLength != tokenLength) {
				spaceWidth = FontRenderer.measureChar(style, (char) 32);
			}

			// A new line starts when the token would reach maxWidth - 1 or the pending line
			// already holds a newline. For example, eolSum 80, token 15 and space 5 against
			// maxWidth 100 give 100 >= 99.
			if ((eolSum + j + spaceWidth) >= (maxWidth - 1)
					|| tokenRecord.indexOf('\n') != -1) {
				charIndex = 0;

				// The current string won't fit on the current line so character
				// breaks are done instead.
				if (j > maxWidth) {
					// A token wider than the whole line is split by characters. Characters are
					// counted while they fit, then all but the last fitting one move to the
					// pending line and the remainder is measured again.
					while (charIndex < token.length()) {
						charWidth = FontRenderer.measureChar(style, token
								.charAt(charIndex));

						if ((eolSum + charWidth) < maxWidth) {
							eolSum += charWidth;
							++charIndex;
						} else {
							if (charIndex > 1) {
								tokenRecord = tokenRecord
										.concat(token.substring(0, charIndex - 1));
								token = token.substring(charIndex - 1, token.length());
								j = FontRenderer.measureText(style, token.trim());
							}

							// the rest of the word fits on the next line
							if (j < maxWidth) {
								// The remainder now fits, so the pending line is flushed and the
								// remainder starts the next line.
								if (tokenRecord.indexOf('\n') == 0) {
									++numLines;
								}

								output = output.concat(tokenRecord);

								if (tokenRecord.indexOf('\n') == -1
										|| tokenRecord.indexOf('\n') == 0) {
									output = output.concat("\n");
								}

								tokenRecord = token;
								eolSum = j + spaceWidth;
								++numLines;

								break;
							}

							// The remainder still does not fit, so the pending line is flushed and
							// counting restarts on an empty line.
							if (tokenRecord.indexOf('\n') == 0) {
								++numLines;
							}

							output = output.concat(tokenRecord);

							if (tokenRecord.indexOf("\n") == -1
									|| tokenRecord.indexOf('\n') == 0) {
								output = output.concat("\n");
							}

							tokenRecord = "";
							++numLines;
							eolSum = 0;
							charIndex = 0;

							continue;
						}

					}
				}
				else {
					// A token that fits on a fresh line first flushes the pending text. A '\n' is
					// added unless the pending text or the token already supplies one, and the
					// line is counted.
					if ((tokenRecord.length() > 0)) {
						// If we have a previous string, save it and its
						// trailing EOL
						output = output.concat(tokenRecord);

						if ((tokenRecord.indexOf('\n') == -1) && (token.indexOf('\n') != 0)) {
								output = output.concat("\n");
						}

						if (token.indexOf('\n') != 0
								|| (record.indexOf('\n') == 0 && token.indexOf('\n') == 0)
								|| tokenRecord.indexOf('\n') != -1) {
							++numLines;
						}
					}

					tokenRecord = token;

					eolSum = j + spaceWidth;
				}
			} else {
				// The token fits, so it joins the pending line and its width is added to eolSum.
				tokenRecord = tokenRecord.concat(token);
				// keep string width sum
				eolSum = eolSum + j + spaceWidth;
			}

			// catch remaining/last string in wrap text process
			if ((record.length() == 0) && (token.length() > 0)) {
				// The final pending line is written once record is used up.
				output = output.concat(tokenRecord);
			}
		}

		// split the wrapped text into lines
		String[] lines = new String[(numLines + 1)];
		j = 0;

		// output is split at each '\n' into at most numLines + 1 trimmed lines, and splitting
		// stops when no '\n' remains.
		for (int i = 0; ((j != -1) && (i < lines.length)); ++i) {
			j = output.indexOf("\n");

			if (j == -1) {
				token = output.substring(0, output.length());
			} else {
				token = output.substring(0, j);
			}

			lines[i] = token.trim();

			if (j >= output.length() || j == -1) {
				break;
			} else {
				output = output.substring(j + 1, output.length());
			}
		}

		return lines;
	}
}
