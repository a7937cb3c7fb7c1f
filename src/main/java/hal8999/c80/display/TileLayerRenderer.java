/*
 * Renders a block of emulated memory as a grid of tile cells into a pixel area that the code
 * indexes as rows of 256, with 32 bands of 6 rows each, so 192 rows. The bank chosen by selectBank
 * picks one of four layouts: 256 one-bit cells of 32 by 6 pixels, 128 one-bit cells of 64 by 6, or
 * the same two grids with a second plane whose bits, together with the plane0 bits, index a
 * 16-entry palette that setupFile builds from activeTable, foreground and background. For banks
 * 8-15 selectBank also decodes a mode from nameTableBases, which setMode splits into layout,
 * palette group and cache tag; reset applies the core's videoMode through both. draw is driven
 * with elapsed cycles: while off it defers to the superclass, and while on it counts redrawCycles
 * down and runs one pass per period. Each pass compares every cell with the dirty cache, repaints
 * and reports through output only the cells that changed, and enable requests from setEnabled take
 * effect only inside draw.
 */
package hal8999.c80.display;

import hal8999.util.HexUtil;
import hal8999.util.TileSourceNames;
import hal8999.c80.Core;

import java.io.File;

/**
 * Inherits the state it uses without declaring it: memory, pixels, dirty, output, foreground,
 * background, activeTable, redrawCycles and remainingCycles. The four render paths share pixels,
 * dirty, baseOffset and one pixel layout. draw runs at most one of them per call, chosen from
 * wideMode, narrowMode, horizontalMode and modeBits in that order.
 */
final
public class TileLayerRenderer
    extends BitListener
{
    /**
     * Returns a fresh label list for the 16 banks on each call, in nameTableBases order, so label
     * k describes the bank that selectBank(k) selects. For banks 0-7 the address ranges in the
     * labels match what selectBank reports: 256 entries for banks 0-3 and 128 for banks 4-7.
     */
    public static
    final
    TileSourceNames tileSourceNames()
    {
        // The eight two-plane labels name no address. All of their banks resolve to base 0x2000
        // once selectBank masks the table entry, and they differ only in the mode taken from its
        // high bits.
        String[] names =
        new String[]
        {
            "TVD-01 : 2000-20FF",
            "TVD-01 : 2200-22FF",
            "TVD-01 : 2400-24FF",
            "TVD-01 : 2600-26FF",
            "TVD-01 : 2000-207F (32x32)",
            "TVD-01 : 2200-227F (32x32)",
            "TVD-01 : 2400-247F (32x32)",
            "TVD-01 : 2600-267F (32x32)",
            "TVD-03 : COLOR[1-1]",
            "TVD-03 : COLOR[1-2]",
            "TVD-03 : COLOR[2-1]",
            "TVD-03 : COLOR[2-2]",
            "TVD-03 : COLOR[1-1] (32x32)",
            "TVD-03 : COLOR[1-2] (32x32)",
            "TVD-03 : COLOR[2-1] (32x32)",
            "TVD-03 : COLOR[2-2] (32x32)"
        };

        return
        new TileSourceNames
        (
            names,
            0
        );
    }

    /**
     * The state requested by setEnabled. draw copies it into active only when a wait ends
     * or after a redraw, so a change never takes effect mid-pass.
     */
    private boolean pendingEnable;
    /**
     * True while render passes run. While false, draw hands its cycles to super.draw and can
     * switch this on only when remainingCycles reaches zero; every pass ends by setting it from
     * pendingEnable again.
     */
    private boolean active;

    /**
     * The mode from setMode with bit 0 and the bits above 4 dropped. Bit 1 selects one-bit
     * drawing, bit 2 the 128-cell layout, and bits 3-4 the palette group. draw reads it, directly
     * or through horizontalMode and paletteSelect, only for banks 8-15.
     */
    private int modeBits;

    // low 16 bits: base address; higher bits: mode passed to setMode
    private static
    final
    int[]
    nameTableBases =
    {
        0x2000, 0x2200, 0x2400, 0x2600,
        0x2000, 0x2200, 0x2400, 0x2600,
        0x2000, 0x82000, 0x102000, 0x182000,
        0x42000, 0xc2000, 0x142000, 0x1c2000
    };

    /**
     * Index in memory of the first cell's plane0 value; where a plane1 exists it starts 256
     * entries later. After selectBank it holds only the low 16 bits of the table entry, a value
     * from 0x2000 to 0x2600.
     */
    private int baseOffset;

    /**
     * True for banks 8-15. Those banks use the two-plane paths in draw and renderMixedPlane,
     * except when modeBits bit 1 is set, in which case a one-bit renderer draws plane0 alone.
     */
    private boolean wideMode;
    /**
     * True for banks 0-3. For banks 8-15 it keeps whatever it held before, but draw tests
     * wideMode first, so it is not consulted then.
     */
    private boolean narrowMode;

    /**
     * Reads core.files[1], so core.files must hold at least two entries or construction throws.
     */
    public
    TileLayerRenderer
    (
        Core core,
        int[] memory
    )
    {
        super(core);

        // Type 1 is nonzero, so once the superclass has handled the file, this call also goes
        // through the palette rebuild in setupFile.
        setupFile(/*type=*/1, core.files[1]);
        selectTable(0);

        // memory is assigned only after setupFile and selectTable have run.
        this.memory = memory;
    }

    /**
     * Assigned only by setMode: true when modeBits bit 2 is clear. selectBank reads it right after
     * its own setMode call to decide which memory range to report.
     */
    private boolean horizontalMode;

    /**
     * Cache tag ORed into each two-plane entry: modeBits with bit 0 forced on, moved up to bit 16.
     * Example: modeBits 0x0c gives 0x0d0000. Bit 0 of modeBits is always cleared before the OR, so
     * forcing it on never makes two different modes share a tag.
     */
    private int tileFlags;
    /**
     * First palette index of the group picked by modeBits bits 3-4: 0, 4, 8 or 12. Its low two
     * bits are always zero, so ORing a 2-bit pixel value into it gives the same result as adding
     * it.
     */
    private int paletteSelect;

    /**
     * Derives every mode-dependent field from one value; bits outside 0x1e are dropped, so mode
     * 0x1f behaves like 0x1e. The callers are reset and, for banks 8-15, selectBank.
     */
    private void setMode(int mode)
    {
        modeBits = mode & 0x1e;

        // Example: modeBits 0x10 gives tileFlags 0x110000. A change of modeBits changes the tag in
        // every two-plane entry, so while plane values stay below 256, entries cached under the
        // old mode stop matching and every cell is repainted on the next two-plane pass.
        tileFlags = (modeBits | 0x01) << 16;

        // Bit 2 set selects the 128-cell layout in renderMixedPlane. Clear selects the 256-cell
        // layout drawn inline in draw.
        horizontalMode = (modeBits & 0x04) == 0;

        // Moves bits 3-4 down one place so that the groups step by 4: modeBits 0x08 gives 4, 0x10
        // gives 8 and 0x18 gives 12.
        paletteSelect = (modeBits & 0x18) >>> 1;
    }

    /**
     * Sixteen entries in four groups of four, indexed by paletteSelect plus a 2-bit pixel value.
     * Allocated in reset and filled by setupFile.
     */
    private int[] palette;

    /**
     * Applies videoMode as the bank, and for banks 0-7 also as the mode. videoMode must be 0-15,
     * or the nameTableBases lookup in selectBank throws.
     */
    final
    void reset(Core core)
    {
        super.reset(core);

        // A new zero-filled array on every reset, so colours set by earlier setupFile calls are
        // lost until the next call with a nonzero type.
        palette = new int[16];

        // This runs before selectBank, so banks 8-15 keep the mode selectBank takes from the
        // table: for videoMode 10 modeBits 0x10, as the Display menu's bank 10 gives.
        setMode(core.videoMode);
        // For videoMode 0-7, only baseOffset, wideMode and narrowMode change here. modeBits keep
        // the values set on the line above, though draw does not read them for those banks.
        selectBank(core.videoMode);
    }

    /**
     * Advances the renderer by cycles and returns a count: super.draw's result while off, cycles
     * alone while waiting for the next redraw, and cycles plus the pass's fixed cost after a
     * redraw. setEnabled changes take effect only at the two points where this copies
     * pendingEnable into active.
     */
    public
    final
    int draw(int cycles)
    {
        // Off: the superclass consumes the cycles, and this class only watches for the moment its
        // remainingCycles reaches zero. While on, super.draw is not called at all.
        if(!active)
        {
            int count = super.draw(cycles);

            // remainingCycles is read after super.draw has run, so a wait that finishes during
            // this call switches the renderer on in the same call. If pendingEnable is false at
            // that moment, active stays false and nothing else changes.
            if(remainingCycles == 0)
            {
                active = pendingEnable;

                if(active)
                {
                    // The first pass comes a full period of 4258540 cycles after switching on, not
                    // at once; the cycles of later calls are counted down from here.
                    redrawCycles = 4258540;
                    // clearDirty runs here before the first pass of each enabled period, and again
                    // when a pass ends with the renderer switched off.
                    clearDirty();
                }
            }

            // The superclass's count is passed back unchanged; no pass runs in this call, even
            // when active has just become true.
            return(count);
        }

        // redrawCycles counts down by the cycles given. Each pass adds 4258540 to what is left
        // instead of resetting it, so an overshoot carries over: 100 left and 300 cycles gives
        // -200, and after the pass 4258340.
        if((redrawCycles -= cycles) > 0)
        {
            // not yet time to redraw
            return(cycles);
        }

        // Cost of the pass just run, added to cycles on return: 174080 for the inline pass below,
        // 87040 for renderHalfPlane and the two-plane renderMixedPlane, and 43520 for
        // renderFullPlane.
        int count;

        // Banks 8-15. The mode from nameTableBases then chooses between the 256-cell and 128-cell
        // layouts through horizontalMode, and modeBits bit 1 can send either one to a one-bit
        // renderer.
        if(wideMode)
        {
            // Banks 8-11 of nameTableBases carry modes 0, 0x08, 0x10 and 0x18, all with bit 2
            // clear, so they take this 256-cell branch.
            if(horizontalMode)
            {
                // With bit 1 set, only plane0 is drawn, in foreground and background, with the
                // same 256-cell layout as banks 0-3 and raw plane0 values in the cache.
                if((modeBits & 2) == 2)
                {
                    // one-bit rendering
                    count = renderHalfPlane();
                }
                else
                {
                    // Cells are 32 pixels wide and 6 tall, matching the loop's 8 cells per band
                    // and 6 rows per band.
                    output.startFrame(/*width=*/32, /*height=*/6);

                    // Index in pixels of the current cell's top-left pixel. The code treats pixels
                    // as rows of 256, so a cell's six rows begin at cellDirty, +256, +512, +768,
                    // +1024 and +1280.
                    int cellDirty = 0;

                    // 256 cells in 32 bands of 8. plane0 for cell i is at baseOffset + i and
                    // plane1 is 256 entries further on, so the pass reads the 512 entries that
                    // selectBank reports for this layout.
                    for(int i = 0; i < 256; i++)
                    {
                        int plane0 = memory[baseOffset +       i ];
                        int plane1 = memory[baseOffset + 256 + i ];

                        // Packs both planes and the mode tag into one value, so a single compare
                        // against dirty[i] detects a change in either plane or in modeBits.
                        // Example: plane0 0x81, plane1 0x01 and tileFlags 0x010000 give 0x010181.
                        int entry = tileFlags | plane0 | (plane1 << 8);
                        // A match means the pixels already hold this cell as it would be drawn
                        // now, so both the painting and the drawRow report are skipped.
                        if(entry == dirty[i])
                        {
                            // unchanged tile: skip its pixels
                            cellDirty += (i & 7) == 7 ? 1312 : 32;
                            // The advance just above uses the same step as after a drawn cell, so
                            // skipping leaves every later cell at its correct position.
                            continue;
                        }

                        // 0 bit is right of 1 bit
                        pixels[       cellDirty +       0 ] =
                        pixels[       cellDirty +       1 ] =
                        pixels[       cellDirty +       2 ] =
                        pixels[       cellDirty +       3 ] =
                        pixels[       cellDirty + 256 + 0 ] =
                        pixels[       cellDirty + 256 + 1 ] =
                        pixels[       cellDirty + 256 + 2 ] =
                        pixels[       cellDirty + 256 + 3 ] =
                        pixels[       cellDirty + 512 + 0 ] =
                        pixels[       cellDirty + 512 + 1 ] =
                        pixels[       cellDirty + 512 + 2 ] =
                        pixels[       cellDirty + 512 + 3 ] =
                        pixels[       cellDirty + 768 + 0 ] =
                        pixels[       cellDirty + 768 + 1 ] =
                        pixels[       cellDirty + 768 + 2 ] =
                        pixels[       cellDirty + 768 + 3 ] =
                        pixels[       cellDirty +1024 + 0 ] =
                        pixels[       cellDirty +1024 + 1 ] =
                        pixels[       cellDirty +1024 + 2 ] =
                        pixels[       cellDirty +1024 + 3 ] =
                        pixels[       cellDirty +1024 + 256 + 0 ] =
                        pixels[       cellDirty +1024 + 256 + 1 ] =
                        pixels[       cellDirty +1024 + 256 + 2 ] =
                        pixels[       cellDirty +1024 + 256 + 3 ] =
                            palette[paletteSelect |
                                    (plane0 & 0x80) >>> 6 | (plane1 & 0x80) >>> 7];

                        // Bit 6 of each plane fills columns 4-7 of all six rows. plane0's bit is
                        // shifted down to weight 2 and plane1's to weight 1, so with paletteSelect
                        // 0 and both bits set the index is 3, which setupFile fills with
                        // background.
                        pixels[cellDirty +       4 ] =
                        pixels[cellDirty +       5 ] =
                        pixels[cellDirty +       6 ] =
                        pixels[cellDirty +       7 ] =
                        pixels[cellDirty + 256 + 4 ] =
                        pixels[cellDirty + 256 + 5 ] =
                        pixels[cellDirty + 256 + 6 ] =
                        pixels[cellDirty + 256 + 7 ] =
                        pixels[cellDirty + 512 + 4 ] =
                        pixels[cellDirty + 512 + 5 ] =
                        pixels[cellDirty + 512 + 6 ] =
                        pixels[cellDirty + 512 + 7 ] =
                        pixels[cellDirty + 768 + 4 ] =
                        pixels[cellDirty + 768 + 5 ] =
                        pixels[cellDirty + 768 + 6 ] =
                        pixels[cellDirty + 768 + 7 ] =
                        pixels[cellDirty +1024 + 4 ] =
                        pixels[cellDirty +1024 + 5 ] =
                        pixels[cellDirty +1024 + 6 ] =
                        pixels[cellDirty +1024 + 7 ] =
                        pixels[cellDirty +1024 + 256 + 4 ] =
                        pixels[cellDirty +1024 + 256 + 5 ] =
                        pixels[cellDirty +1024 + 256 + 6 ] =
                        pixels[cellDirty +1024 + 256 + 7 ] =
                            palette[paletteSelect |
                                    (plane0 & 0x40) >>> 5 | (plane1 & 0x40) >>> 6];
                                    
                        // Bit 5 fills columns 8-11; the +8 offset together with +0..3 steps past
                        // the two strips already written. Example: plane0's bit clear, plane1 0x20
                        // set and paletteSelect 8 give index 9.
                        pixels[cellDirty + 8 +         0 ] =
                        pixels[cellDirty + 8 +         1 ] =
                        pixels[cellDirty + 8 +         2 ] =
                        pixels[cellDirty + 8 +         3 ] =
                        pixels[cellDirty + 8 + 256 + 0 ] =
                        pixels[cellDirty + 8 + 256 + 1 ] =
                        pixels[cellDirty + 8 + 256 + 2 ] =
                        pixels[cellDirty + 8 + 256 + 3 ] =
                        pixels[cellDirty + 8 + 512 + 0 ] =
                        pixels[cellDirty + 8 + 512 + 1 ] =
                        pixels[cellDirty + 8 + 512 + 2 ] =
                        pixels[cellDirty + 8 + 512 + 3 ] =
                        pixels[cellDirty + 8 + 768 + 0 ] =
                        pixels[cellDirty + 8 + 768 + 1 ] =
                        pixels[cellDirty + 8 + 768 + 2 ] =
                        pixels[cellDirty + 8 + 768 + 3 ] =
                        pixels[cellDirty + 8 +1024 + 0 ] =
                        pixels[cellDirty + 8 +1024 + 1 ] =
                        pixels[cellDirty + 8 +1024 + 2 ] =
                        pixels[cellDirty + 8 +1024 + 3 ] =
                        pixels[cellDirty + 8 + 1024 + 256 + 0 ] =
                        pixels[cellDirty + 8 + 1024 + 256 + 1 ] =
                        pixels[cellDirty + 8 + 1024 + 256 + 2 ] =
                        pixels[cellDirty + 8 + 1024 + 256 + 3 ] =
                            palette[paletteSelect |
                                    (plane0 & 0x20) >>> 4 | (plane1 & 0x20) >>> 5];
                                    
                        // Bit 4 fills columns 12-15, with shifts of 3 and 4 to reach weights 2 and
                        // 1. With paletteSelect 4 and only plane0's bit set, the index is 6, which
                        // setupFile fills from activeTable[3].
                        pixels[cellDirty + 8 +         4 ] =
                        pixels[cellDirty + 8 +         5 ] =
                        pixels[cellDirty + 8 +         6 ] =
                        pixels[cellDirty + 8 +         7 ] =
                        pixels[cellDirty + 8 + 256 + 4 ] =
                        pixels[cellDirty + 8 + 256 + 5 ] =
                        pixels[cellDirty + 8 + 256 + 6 ] =
                        pixels[cellDirty + 8 + 256 + 7 ] =
                        pixels[cellDirty + 8 + 512 + 4 ] =
                        pixels[cellDirty + 8 + 512 + 5 ] =
                        pixels[cellDirty + 8 + 512 + 6 ] =
                        pixels[cellDirty + 8 + 512 + 7 ] =
                        pixels[cellDirty + 8 + 768 + 4 ] =
                        pixels[cellDirty + 8 + 768 + 5 ] =
                        pixels[cellDirty + 8 + 768 + 6 ] =
                        pixels[cellDirty + 8 + 768 + 7 ] =
                        pixels[cellDirty + 8 +1024 + 4 ] =
                        pixels[cellDirty + 8 +1024 + 5 ] =
                        pixels[cellDirty + 8 +1024 + 6 ] =
                        pixels[cellDirty + 8 +1024 + 7 ] =
                        pixels[cellDirty + 8 + 1024 + 256 + 4 ] =
                        pixels[cellDirty + 8 + 1024 + 256 + 5 ] =
                        pixels[cellDirty + 8 + 1024 + 256 + 6 ] =
                        pixels[cellDirty + 8 + 1024 + 256 + 7 ] =
                            palette[paletteSelect |
                                    (plane0 & 0x10) >>> 3 | (plane1 & 0x10) >>> 4];
                                    
                        // Bit 3 fills columns 16-19, the first strip of the right half of the
                        // 32-pixel cell; shifts of 2 and 3 give weights 2 and 1.
                        pixels[cellDirty + 16 +         0 ] =
                        pixels[cellDirty + 16 +         1 ] =
                        pixels[cellDirty + 16 +         2 ] =
                        pixels[cellDirty + 16 +         3 ] =
                        pixels[cellDirty + 16 + 256 + 0 ] =
                        pixels[cellDirty + 16 + 256 + 1 ] =
                        pixels[cellDirty + 16 + 256 + 2 ] =
                        pixels[cellDirty + 16 + 256 + 3 ] =
                        pixels[cellDirty + 16 + 512 + 0 ] =
                        pixels[cellDirty + 16 + 512 + 1 ] =
                        pixels[cellDirty + 16 + 512 + 2 ] =
                        pixels[cellDirty + 16 + 512 + 3 ] =
                        pixels[cellDirty + 16 + 768 + 0 ] =
                        pixels[cellDirty + 16 + 768 + 1 ] =
                        pixels[cellDirty + 16 + 768 + 2 ] =
                        pixels[cellDirty + 16 + 768 + 3 ] =
                        pixels[cellDirty + 16 +1024 + 0 ] =
                        pixels[cellDirty + 16 +1024 + 1 ] =
                        pixels[cellDirty + 16 +1024 + 2 ] =
                        pixels[cellDirty + 16 +1024 + 3 ] =
                        pixels[cellDirty + 16 + 1024 + 256 + 0 ] =
                        pixels[cellDirty + 16 + 1024 + 256 + 1 ] =
                        pixels[cellDirty + 16 + 1024 + 256 + 2 ] =
                        pixels[cellDirty + 16 + 1024 + 256 + 3 ] =
                            palette[paletteSelect |
                                    (plane0 & 0x08) >>> 2 | (plane1 & 0x08) >>> 3];
                                    
                        // Bit 2 fills columns 20-23; plane0's bit needs one shift down and
                        // plane1's two. With both bits clear the index is paletteSelect itself,
                        // for example palette[12] in group 12.
                        pixels[cellDirty + 16 +         4 ] =
                        pixels[cellDirty + 16 +         5 ] =
                        pixels[cellDirty + 16 +         6 ] =
                        pixels[cellDirty + 16 +         7 ] =
                        pixels[cellDirty + 16 + 256 + 4 ] =
                        pixels[cellDirty + 16 + 256 + 5 ] =
                        pixels[cellDirty + 16 + 256 + 6 ] =
                        pixels[cellDirty + 16 + 256 + 7 ] =
                        pixels[cellDirty + 16 + 512 + 4 ] =
                        pixels[cellDirty + 16 + 512 + 5 ] =
                        pixels[cellDirty + 16 + 512 + 6 ] =
                        pixels[cellDirty + 16 + 512 + 7 ] =
                        pixels[cellDirty + 16 + 768 + 4 ] =
                        pixels[cellDirty + 16 + 768 + 5 ] =
                        pixels[cellDirty + 16 + 768 + 6 ] =
                        pixels[cellDirty + 16 + 768 + 7 ] =
                        pixels[cellDirty + 16 +1024 + 4 ] =
                        pixels[cellDirty + 16 +1024 + 5 ] =
                        pixels[cellDirty + 16 +1024 + 6 ] =
                        pixels[cellDirty + 16 +1024 + 7 ] =
                        pixels[cellDirty + 16 + 1024 + 256 + 4 ] =
                        pixels[cellDirty + 16 + 1024 + 256 + 5 ] =
                        pixels[cellDirty + 16 + 1024 + 256 + 6 ] =
                        pixels[cellDirty + 16 + 1024 + 256 + 7 ] =
                            palette[paletteSelect |
                                    (plane0 & 0x04) >>> 1 | (plane1 & 0x04) >>> 2];
                                    
                        // Bit 1 fills columns 24-27. plane0's bit already has weight 2, so it is
                        // used unshifted, and only plane1's bit moves down one place.
                        pixels[cellDirty + 24 +         0 ] =
                        pixels[cellDirty + 24 +         1 ] =
                        pixels[cellDirty + 24 +         2 ] =
                        pixels[cellDirty + 24 +         3 ] =
                        pixels[cellDirty + 24 + 256 + 0 ] =
                        pixels[cellDirty + 24 + 256 + 1 ] =
                        pixels[cellDirty + 24 + 256 + 2 ] =
                        pixels[cellDirty + 24 + 256 + 3 ] =
                        pixels[cellDirty + 24 + 512 + 0 ] =
                        pixels[cellDirty + 24 + 512 + 1 ] =
                        pixels[cellDirty + 24 + 512 + 2 ] =
                        pixels[cellDirty + 24 + 512 + 3 ] =
                        pixels[cellDirty + 24 + 768 + 0 ] =
                        pixels[cellDirty + 24 + 768 + 1 ] =
                        pixels[cellDirty + 24 + 768 + 2 ] =
                        pixels[cellDirty + 24 + 768 + 3 ] =
                        pixels[cellDirty + 24 +1024 + 0 ] =
                        pixels[cellDirty + 24 +1024 + 1 ] =
                        pixels[cellDirty + 24 +1024 + 2 ] =
                        pixels[cellDirty + 24 +1024 + 3 ] =
                        pixels[cellDirty + 24 + 1024 + 256 + 0 ] =
                        pixels[cellDirty + 24 + 1024 + 256 + 1 ] =
                        pixels[cellDirty + 24 + 1024 + 256 + 2 ] =
                        pixels[cellDirty + 24 + 1024 + 256 + 3 ] =
                            palette[paletteSelect |
                                     plane0  & 0x02 | (plane1  & 0x02) >>> 1];
                                    
                        // Bit 0 fills the last strip, columns 28-31. Here plane0's bit is shifted
                        // up one place and plane1's is used as it is, so plane0 0x01, plane1 0x00
                        // and paletteSelect 0 give index 2.
                        pixels[cellDirty + 24 +         4 ] =
                        pixels[cellDirty + 24 +         5 ] =
                        pixels[cellDirty + 24 +         6 ] =
                        pixels[cellDirty + 24 +         7 ] =
                        pixels[cellDirty + 24 + 256 + 4 ] =
                        pixels[cellDirty + 24 + 256 + 5 ] =
                        pixels[cellDirty + 24 + 256 + 6 ] =
                        pixels[cellDirty + 24 + 256 + 7 ] =
                        pixels[cellDirty + 24 + 512 + 4 ] =
                        pixels[cellDirty + 24 + 512 + 5 ] =
                        pixels[cellDirty + 24 + 512 + 6 ] =
                        pixels[cellDirty + 24 + 512 + 7 ] =
                        pixels[cellDirty + 24 + 768 + 4 ] =
                        pixels[cellDirty + 24 + 768 + 5 ] =
                        pixels[cellDirty + 24 + 768 + 6 ] =
                        pixels[cellDirty + 24 + 768 + 7 ] =
                        pixels[cellDirty + 24 +1024 + 4 ] =
                        pixels[cellDirty + 24 +1024 + 5 ] =
                        pixels[cellDirty + 24 +1024 + 6 ] =
                        pixels[cellDirty + 24 +1024 + 7 ] =
                        pixels[cellDirty + 24 + 1024 + 256 + 4 ] =
                        pixels[cellDirty + 24 + 1024 + 256 + 5 ] =
                        pixels[cellDirty + 24 + 1024 + 256 + 6 ] =
                        pixels[cellDirty + 24 + 1024 + 256 + 7 ] =
                            palette[paletteSelect |
                                    (plane0  & 0x01) << 1 | (plane1 & 0x01)];
                                    
                        // Reports the cell's rectangle in pixel units: x is (i & 7) times 32 and y
                        // is the band number times 6. Example: cell 10 is column 2 of band 1, so x
                        // is 64 and y is 6.
                        output.drawRow((i & 7)       << 5,
                                            (i >>> 3 ) * 6);

                        // Recorded only after painting, so the following passes skip this cell
                        // until its planes or the mode tag change.
                        dirty[i] = entry;
                        
                        // Each cell adds 32; the eighth cell of a band adds 1312, which is 32 plus
                        // five rows of 256, so the next band starts 6 rows down. Over one band: 7
                        // × 32 + 1312 = 1536 = 6 × 256.
                        cellDirty += (i & 7) == 7 ? 1312 : 32;
                    }

                    // The frame is closed once per pass, even when no cell changed and drawRow was
                    // never called.
                    output.endFrame(background);
                    // Schedules the next pass one period later while keeping any overshoot that
                    // the countdown above left in redrawCycles.
                    redrawCycles += 4258540;

                    // Fixed cost of this pass, whatever the number of cells that changed.
                    count = 174080; 
                }
            }
            else
            {
                // Banks 12-15 of nameTableBases reach this point, since their modes 0x04, 0x0c,
                // 0x14 and 0x1c all have bit 2 set.
                count = renderMixedPlane();
            }
        }
        else
        if(narrowMode)
        {
            // Banks 0-3: 256 cells of one bit each, read from baseOffset through baseOffset + 255.
            count = renderHalfPlane();
        }
        else
        {
            // Banks 4-7: 128 cells of 64 by 6 pixels with one bit each, read from baseOffset
            // through baseOffset + 127.
            count = renderFullPlane();
        }

        // Second point where pendingEnable is copied. A disable requested since the last pass
        // still lets this pass finish before it takes effect.
        active = pendingEnable;
        // Switched off by this pass: the countdown is zeroed and clearDirty runs, and the
        // following calls go through the waiting branch at the top until a new enable is latched
        // there.
        if(!active)
        {
            redrawCycles = 0;
            clearDirty();
        }

        return(cycles + count);
    }

    /**
     * One-bit pass over 256 cells of 32 by 6 pixels, used for banks 0-3 and, from draw, for the
     * 256-cell two-plane case when modeBits bit 1 is set. Each plane0 bit paints a 4-pixel-wide
     * strip in foreground when set and background when clear. dirty holds raw plane0 values. It
     * adds one period to redrawCycles and returns 87040.
     */
    private
    int renderHalfPlane()
    {
        // Same 32 by 6 cell size and band layout as the inline two-plane pass in draw.
        output.startFrame(/*width=*/32, /*height=*/6);

        int cellDirty = 0;

        // Colours are read once per pass. A cell that does not change keeps the colours it was
        // painted with, since the cache compares plane0 alone.
        int on = foreground; int off = background;
        
        // Reads 256 consecutive entries from baseOffset, the range that selectBank reports for
        // banks 0-3.
        for(int i = 0; i < 256; i++)
        {
            int plane0 = memory[baseOffset + i];

            // No mode tag here: the raw plane0 value is compared, unlike in the two-plane paths.
            if(plane0 == dirty[i])
            {
                // unchanged tile: skip its pixels
                cellDirty += (i & 7) == 7 ? 1312 : 32;
                // A skipped cell has already advanced cellDirty by the same step as a drawn one.
                continue;
            }

            // 0 bit is right of 1 bit

            pixels[       cellDirty +       0 ] =
            pixels[       cellDirty +       1 ] =
            pixels[       cellDirty +       2 ] =
            pixels[       cellDirty +       3 ] =
            pixels[       cellDirty + 256 + 0 ] =
            pixels[       cellDirty + 256 + 1 ] =
            pixels[       cellDirty + 256 + 2 ] =
            pixels[       cellDirty + 256 + 3 ] =
            pixels[       cellDirty + 512 + 0 ] =
            pixels[       cellDirty + 512 + 1 ] =
            pixels[       cellDirty + 512 + 2 ] =
            pixels[       cellDirty + 512 + 3 ] =
            pixels[       cellDirty + 768 + 0 ] =
            pixels[       cellDirty + 768 + 1 ] =
            pixels[       cellDirty + 768 + 2 ] =
            pixels[       cellDirty + 768 + 3 ] =
            pixels[       cellDirty +1024 + 0 ] =
            pixels[       cellDirty +1024 + 1 ] =
            pixels[       cellDirty +1024 + 2 ] =
            pixels[       cellDirty +1024 + 3 ] =
            pixels[       cellDirty +1024 + 256 + 0 ] =
            pixels[       cellDirty +1024 + 256 + 1 ] =
            pixels[       cellDirty +1024 + 256 + 2 ] =
            pixels[       cellDirty +1024 + 256 + 3 ] =
                (plane0 & 0x80) == 0 ? off : on;

            // Bit 6 paints columns 4-7 of all six rows, foreground when set and background when
            // clear. Example: plane0 0x40 lights only this strip.
            pixels[cellDirty +       4 ] =
            pixels[cellDirty +       5 ] =
            pixels[cellDirty +       6 ] =
            pixels[cellDirty +       7 ] =
            pixels[cellDirty + 256 + 4 ] =
            pixels[cellDirty + 256 + 5 ] =
            pixels[cellDirty + 256 + 6 ] =
            pixels[cellDirty + 256 + 7 ] =
            pixels[cellDirty + 512 + 4 ] =
            pixels[cellDirty + 512 + 5 ] =
            pixels[cellDirty + 512 + 6 ] =
            pixels[cellDirty + 512 + 7 ] =
            pixels[cellDirty + 768 + 4 ] =
            pixels[cellDirty + 768 + 5 ] =
            pixels[cellDirty + 768 + 6 ] =
            pixels[cellDirty + 768 + 7 ] =
            pixels[cellDirty +1024 + 4 ] =
            pixels[cellDirty +1024 + 5 ] =
            pixels[cellDirty +1024 + 6 ] =
            pixels[cellDirty +1024 + 7 ] =
            pixels[cellDirty +1024 + 256 + 4 ] =
            pixels[cellDirty +1024 + 256 + 5 ] =
            pixels[cellDirty +1024 + 256 + 6 ] =
            pixels[cellDirty +1024 + 256 + 7 ] =
                (plane0 & 0x40) == 0 ? off : on;

            // Bit 5 paints columns 8-11. Example: plane0 0xa0 lights columns 0-3 and 8-11 and
            // leaves columns 4-7 in background.
            pixels[cellDirty + 8 +         0 ] =
            pixels[cellDirty + 8 +         1 ] =
            pixels[cellDirty + 8 +         2 ] =
            pixels[cellDirty + 8 +         3 ] =
            pixels[cellDirty + 8 + 256 + 0 ] =
            pixels[cellDirty + 8 + 256 + 1 ] =
            pixels[cellDirty + 8 + 256 + 2 ] =
            pixels[cellDirty + 8 + 256 + 3 ] =
            pixels[cellDirty + 8 + 512 + 0 ] =
            pixels[cellDirty + 8 + 512 + 1 ] =
            pixels[cellDirty + 8 + 512 + 2 ] =
            pixels[cellDirty + 8 + 512 + 3 ] =
            pixels[cellDirty + 8 + 768 + 0 ] =
            pixels[cellDirty + 8 + 768 + 1 ] =
            pixels[cellDirty + 8 + 768 + 2 ] =
            pixels[cellDirty + 8 + 768 + 3 ] =
            pixels[cellDirty + 8 +1024 + 0 ] =
            pixels[cellDirty + 8 +1024 + 1 ] =
            pixels[cellDirty + 8 +1024 + 2 ] =
            pixels[cellDirty + 8 +1024 + 3 ] =
            pixels[cellDirty + 8 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 8 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 8 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 8 + 1024 + 256 + 3 ] =
                (plane0 & 0x20) == 0 ? off : on;

            // Bit 4 paints columns 12-15, completing the left half of the cell.
            pixels[cellDirty + 8 +         4 ] =
            pixels[cellDirty + 8 +         5 ] =
            pixels[cellDirty + 8 +         6 ] =
            pixels[cellDirty + 8 +         7 ] =
            pixels[cellDirty + 8 + 256 + 4 ] =
            pixels[cellDirty + 8 + 256 + 5 ] =
            pixels[cellDirty + 8 + 256 + 6 ] =
            pixels[cellDirty + 8 + 256 + 7 ] =
            pixels[cellDirty + 8 + 512 + 4 ] =
            pixels[cellDirty + 8 + 512 + 5 ] =
            pixels[cellDirty + 8 + 512 + 6 ] =
            pixels[cellDirty + 8 + 512 + 7 ] =
            pixels[cellDirty + 8 + 768 + 4 ] =
            pixels[cellDirty + 8 + 768 + 5 ] =
            pixels[cellDirty + 8 + 768 + 6 ] =
            pixels[cellDirty + 8 + 768 + 7 ] =
            pixels[cellDirty + 8 +1024 + 4 ] =
            pixels[cellDirty + 8 +1024 + 5 ] =
            pixels[cellDirty + 8 +1024 + 6 ] =
            pixels[cellDirty + 8 +1024 + 7 ] =
            pixels[cellDirty + 8 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 8 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 8 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 8 + 1024 + 256 + 7 ] =
                (plane0 & 0x10) == 0 ? off : on;

            // Bit 3 paints columns 16-19, the first strip of the right half. Example: plane0 0x0f
            // lights columns 16-31 only.
            pixels[cellDirty + 16 +         0 ] =
            pixels[cellDirty + 16 +         1 ] =
            pixels[cellDirty + 16 +         2 ] =
            pixels[cellDirty + 16 +         3 ] =
            pixels[cellDirty + 16 + 256 + 0 ] =
            pixels[cellDirty + 16 + 256 + 1 ] =
            pixels[cellDirty + 16 + 256 + 2 ] =
            pixels[cellDirty + 16 + 256 + 3 ] =
            pixels[cellDirty + 16 + 512 + 0 ] =
            pixels[cellDirty + 16 + 512 + 1 ] =
            pixels[cellDirty + 16 + 512 + 2 ] =
            pixels[cellDirty + 16 + 512 + 3 ] =
            pixels[cellDirty + 16 + 768 + 0 ] =
            pixels[cellDirty + 16 + 768 + 1 ] =
            pixels[cellDirty + 16 + 768 + 2 ] =
            pixels[cellDirty + 16 + 768 + 3 ] =
            pixels[cellDirty + 16 +1024 + 0 ] =
            pixels[cellDirty + 16 +1024 + 1 ] =
            pixels[cellDirty + 16 +1024 + 2 ] =
            pixels[cellDirty + 16 +1024 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 3 ] =
                (plane0 & 0x08) == 0 ? off : on;

            // Bit 2 paints columns 20-23; plane0 0x04 lights only this strip.
            pixels[cellDirty + 16 +         4 ] =
            pixels[cellDirty + 16 +         5 ] =
            pixels[cellDirty + 16 +         6 ] =
            pixels[cellDirty + 16 +         7 ] =
            pixels[cellDirty + 16 + 256 + 4 ] =
            pixels[cellDirty + 16 + 256 + 5 ] =
            pixels[cellDirty + 16 + 256 + 6 ] =
            pixels[cellDirty + 16 + 256 + 7 ] =
            pixels[cellDirty + 16 + 512 + 4 ] =
            pixels[cellDirty + 16 + 512 + 5 ] =
            pixels[cellDirty + 16 + 512 + 6 ] =
            pixels[cellDirty + 16 + 512 + 7 ] =
            pixels[cellDirty + 16 + 768 + 4 ] =
            pixels[cellDirty + 16 + 768 + 5 ] =
            pixels[cellDirty + 16 + 768 + 6 ] =
            pixels[cellDirty + 16 + 768 + 7 ] =
            pixels[cellDirty + 16 +1024 + 4 ] =
            pixels[cellDirty + 16 +1024 + 5 ] =
            pixels[cellDirty + 16 +1024 + 6 ] =
            pixels[cellDirty + 16 +1024 + 7 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 7 ] =
                (plane0 & 0x04) == 0 ? off : on;

            // Bit 1 paints columns 24-27. Every strip is written for each drawn cell, so no strip
            // keeps pixels from the cell's previous value.
            pixels[cellDirty + 24 +         0 ] =
            pixels[cellDirty + 24 +         1 ] =
            pixels[cellDirty + 24 +         2 ] =
            pixels[cellDirty + 24 +         3 ] =
            pixels[cellDirty + 24 + 256 + 0 ] =
            pixels[cellDirty + 24 + 256 + 1 ] =
            pixels[cellDirty + 24 + 256 + 2 ] =
            pixels[cellDirty + 24 + 256 + 3 ] =
            pixels[cellDirty + 24 + 512 + 0 ] =
            pixels[cellDirty + 24 + 512 + 1 ] =
            pixels[cellDirty + 24 + 512 + 2 ] =
            pixels[cellDirty + 24 + 512 + 3 ] =
            pixels[cellDirty + 24 + 768 + 0 ] =
            pixels[cellDirty + 24 + 768 + 1 ] =
            pixels[cellDirty + 24 + 768 + 2 ] =
            pixels[cellDirty + 24 + 768 + 3 ] =
            pixels[cellDirty + 24 +1024 + 0 ] =
            pixels[cellDirty + 24 +1024 + 1 ] =
            pixels[cellDirty + 24 +1024 + 2 ] =
            pixels[cellDirty + 24 +1024 + 3 ] =
            pixels[cellDirty + 24 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 24 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 24 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 24 + 1024 + 256 + 3 ] =
                (plane0  & 0x02) == 0 ? off : on;

            // Bit 0 paints the last strip, columns 28-31. The shift binds tighter than ==, so the
            // test is true exactly when bit 0 is clear.
            pixels[cellDirty + 24 +         4 ] =
            pixels[cellDirty + 24 +         5 ] =
            pixels[cellDirty + 24 +         6 ] =
            pixels[cellDirty + 24 +         7 ] =
            pixels[cellDirty + 24 + 256 + 4 ] =
            pixels[cellDirty + 24 + 256 + 5 ] =
            pixels[cellDirty + 24 + 256 + 6 ] =
            pixels[cellDirty + 24 + 256 + 7 ] =
            pixels[cellDirty + 24 + 512 + 4 ] =
            pixels[cellDirty + 24 + 512 + 5 ] =
            pixels[cellDirty + 24 + 512 + 6 ] =
            pixels[cellDirty + 24 + 512 + 7 ] =
            pixels[cellDirty + 24 + 768 + 4 ] =
            pixels[cellDirty + 24 + 768 + 5 ] =
            pixels[cellDirty + 24 + 768 + 6 ] =
            pixels[cellDirty + 24 + 768 + 7 ] =
            pixels[cellDirty + 24 +1024 + 4 ] =
            pixels[cellDirty + 24 +1024 + 5 ] =
            pixels[cellDirty + 24 +1024 + 6 ] =
            pixels[cellDirty + 24 +1024 + 7 ] =
            pixels[cellDirty + 24 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 24 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 24 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 24 + 1024 + 256 + 7 ] =
                (plane0  & 0x01) << 1 == 0 ? off : on;

            // Same cell-to-rectangle mapping as the two-plane pass: cell 255 is column 7 of band
            // 31, so x is 224 and y is 186.
            output.drawRow((i & 7)       << 5,
                                (i >>> 3 ) * 6);

            // Raw plane0 is stored. Two-plane entries carry bit 16 from tileFlags, so while memory
            // values stay below 0x10000 these cached values match no two-plane entry and the cells
            // repaint after a switch of layout.
            dirty[i] = plane0;
            
            // Same step sequence as the inline pass in draw: 32 per cell and 1312 after the eighth
            // cell of a band.
            cellDirty += (i & 7) == 7 ? 1312 : 32;
        }

        output.endFrame(background);
        // One period ahead, keeping any overshoot from the countdown in draw.
        redrawCycles += 4258540;

        // Half the cost of the inline two-plane pass, which returns 174080.
        return(87040);
    }

    /**
     * One-bit pass over 128 cells of 64 by 6 pixels, four per band, used for banks 4-7 and as the
     * one-bit fallback of renderMixedPlane. Each plane0 bit paints an 8-pixel-wide strip in
     * foreground or background. It returns 43520, a quarter of the cost of the inline two-plane
     * pass.
     */
    private
    int renderFullPlane()
    {
        // Cells are 64 wide, and 4 per band still fill the 256-pixel row width that the offsets
        // assume.
        output.startFrame(/*width=*/64, /*height=*/6);

        int cellDirty = 0;

        // Colours are read once per pass; as in renderHalfPlane, unchanged cells keep their
        // earlier colours.
        int on = foreground; int off = background;
        
        // 128 cells in 32 bands of 4, still 192 rows, reading baseOffset through baseOffset + 127.
        for(int i = 0; i < 128; i++)
        {
            int plane0 = memory[baseOffset + i];

            if(plane0 == dirty[i])
            {
                // unchanged tile: skip its pixels
                cellDirty += (i & 3) == 3 ? 1344 : 64;
                // A skipped cell advances by 64, or by 1344 at the end of a band, the same as a
                // drawn one.
                continue;
            }

            // 0 bit is right of 1 bit

            pixels[       cellDirty +       0 ] =
            pixels[       cellDirty +       1 ] =
            pixels[       cellDirty +       2 ] =
            pixels[       cellDirty +       3 ] =
            pixels[       cellDirty +       4 ] =
            pixels[       cellDirty +       5 ] =
            pixels[       cellDirty +       6 ] =
            pixels[       cellDirty +       7 ] =
            pixels[       cellDirty + 256 + 0 ] =
            pixels[       cellDirty + 256 + 1 ] =
            pixels[       cellDirty + 256 + 2 ] =
            pixels[       cellDirty + 256 + 3 ] =
            pixels[       cellDirty + 256 + 4 ] =
            pixels[       cellDirty + 256 + 5 ] =
            pixels[       cellDirty + 256 + 6 ] =
            pixels[       cellDirty + 256 + 7 ] =
            pixels[       cellDirty + 512 + 0 ] =
            pixels[       cellDirty + 512 + 1 ] =
            pixels[       cellDirty + 512 + 2 ] =
            pixels[       cellDirty + 512 + 3 ] =
            pixels[       cellDirty + 512 + 4 ] =
            pixels[       cellDirty + 512 + 5 ] =
            pixels[       cellDirty + 512 + 6 ] =
            pixels[       cellDirty + 512 + 7 ] =
            pixels[       cellDirty + 768 + 0 ] =
            pixels[       cellDirty + 768 + 1 ] =
            pixels[       cellDirty + 768 + 2 ] =
            pixels[       cellDirty + 768 + 3 ] =
            pixels[       cellDirty + 768 + 4 ] =
            pixels[       cellDirty + 768 + 5 ] =
            pixels[       cellDirty + 768 + 6 ] =
            pixels[       cellDirty + 768 + 7 ] =
            pixels[       cellDirty +1024 + 0 ] =
            pixels[       cellDirty +1024 + 1 ] =
            pixels[       cellDirty +1024 + 2 ] =
            pixels[       cellDirty +1024 + 3 ] =
            pixels[       cellDirty +1024 + 4 ] =
            pixels[       cellDirty +1024 + 5 ] =
            pixels[       cellDirty +1024 + 6 ] =
            pixels[       cellDirty +1024 + 7 ] =
            pixels[       cellDirty +1024 + 256 + 0 ] =
            pixels[       cellDirty +1024 + 256 + 1 ] =
            pixels[       cellDirty +1024 + 256 + 2 ] =
            pixels[       cellDirty +1024 + 256 + 3 ] =
            pixels[       cellDirty +1024 + 256 + 4 ] =
            pixels[       cellDirty +1024 + 256 + 5 ] =
            pixels[       cellDirty +1024 + 256 + 6 ] =
            pixels[       cellDirty +1024 + 256 + 7 ] =
            pixels[       cellDirty +1280 + 0 ] =
            pixels[       cellDirty +1280 + 1 ] =
                (plane0 & 0x80) == 0 ? off : on;

            // Bit 6 paints columns 8-15 of all six rows, each strip now 8 pixels wide; the +1024 +
            // 256 group is row 5.
            pixels[cellDirty +       8 + 0 ] =
            pixels[cellDirty +       8 + 1 ] =
            pixels[cellDirty +       8 + 2 ] =
            pixels[cellDirty +       8 + 3 ] =
            pixels[cellDirty +       8 + 4 ] =
            pixels[cellDirty +       8 + 5 ] =
            pixels[cellDirty +       8 + 6 ] =
            pixels[cellDirty +       8 + 7 ] =
            pixels[cellDirty + 256 + 8 + 0 ] =
            pixels[cellDirty + 256 + 8 + 1 ] =
            pixels[cellDirty + 256 + 8 + 2 ] =
            pixels[cellDirty + 256 + 8 + 3 ] =
            pixels[cellDirty + 256 + 8 + 4 ] =
            pixels[cellDirty + 256 + 8 + 5 ] =
            pixels[cellDirty + 256 + 8 + 6 ] =
            pixels[cellDirty + 256 + 8 + 7 ] =
            pixels[cellDirty + 512 + 8 + 0 ] =
            pixels[cellDirty + 512 + 8 + 1 ] =
            pixels[cellDirty + 512 + 8 + 2 ] =
            pixels[cellDirty + 512 + 8 + 3 ] =
            pixels[cellDirty + 512 + 8 + 4 ] =
            pixels[cellDirty + 512 + 8 + 5 ] =
            pixels[cellDirty + 512 + 8 + 6 ] =
            pixels[cellDirty + 512 + 8 + 7 ] =
            pixels[cellDirty + 768 + 8 + 0 ] =
            pixels[cellDirty + 768 + 8 + 1 ] =
            pixels[cellDirty + 768 + 8 + 2 ] =
            pixels[cellDirty + 768 + 8 + 3 ] =
            pixels[cellDirty + 768 + 8 + 4 ] =
            pixels[cellDirty + 768 + 8 + 5 ] =
            pixels[cellDirty + 768 + 8 + 6 ] =
            pixels[cellDirty + 768 + 8 + 7 ] =
            pixels[cellDirty +1024 + 8 + 0 ] =
            pixels[cellDirty +1024 + 8 + 1 ] =
            pixels[cellDirty +1024 + 8 + 2 ] =
            pixels[cellDirty +1024 + 8 + 3 ] =
            pixels[cellDirty +1024 + 8 + 4 ] =
            pixels[cellDirty +1024 + 8 + 5 ] =
            pixels[cellDirty +1024 + 8 + 6 ] =
            pixels[cellDirty +1024 + 8 + 7 ] =
            pixels[cellDirty +1024 + 256 + 8 + 0 ] =
            pixels[cellDirty +1024 + 256 + 8 + 1 ] =
            pixels[cellDirty +1024 + 256 + 8 + 2 ] =
            pixels[cellDirty +1024 + 256 + 8 + 3 ] =
            pixels[cellDirty +1024 + 256 + 8 + 4 ] =
            pixels[cellDirty +1024 + 256 + 8 + 5 ] =
            pixels[cellDirty +1024 + 256 + 8 + 6 ] =
            pixels[cellDirty +1024 + 256 + 8 + 7 ] =
            pixels[cellDirty +1280 + 8 + 0 ] =
            pixels[cellDirty +1280 + 8 + 1 ] =
                (plane0 & 0x40) == 0 ? off : on;

            // Bit 5 paints columns 16-23. Example: plane0 0xc0 lights columns 0-15 and leaves this
            // strip in background.
            pixels[cellDirty + 16 + 0 ] =
            pixels[cellDirty + 16 + 1 ] =
            pixels[cellDirty + 16 + 2 ] =
            pixels[cellDirty + 16 + 3 ] =
            pixels[cellDirty + 16 + 4 ] =
            pixels[cellDirty + 16 + 5 ] =
            pixels[cellDirty + 16 + 6 ] =
            pixels[cellDirty + 16 + 7 ] =
            pixels[cellDirty + 16 + 256 + 0 ] =
            pixels[cellDirty + 16 + 256 + 1 ] =
            pixels[cellDirty + 16 + 256 + 2 ] =
            pixels[cellDirty + 16 + 256 + 3 ] =
            pixels[cellDirty + 16 + 256 + 4 ] =
            pixels[cellDirty + 16 + 256 + 5 ] =
            pixels[cellDirty + 16 + 256 + 6 ] =
            pixels[cellDirty + 16 + 256 + 7 ] =
            pixels[cellDirty + 16 + 512 + 0 ] =
            pixels[cellDirty + 16 + 512 + 1 ] =
            pixels[cellDirty + 16 + 512 + 2 ] =
            pixels[cellDirty + 16 + 512 + 3 ] =
            pixels[cellDirty + 16 + 512 + 4 ] =
            pixels[cellDirty + 16 + 512 + 5 ] =
            pixels[cellDirty + 16 + 512 + 6 ] =
            pixels[cellDirty + 16 + 512 + 7 ] =
            pixels[cellDirty + 16 + 768 + 0 ] =
            pixels[cellDirty + 16 + 768 + 1 ] =
            pixels[cellDirty + 16 + 768 + 2 ] =
            pixels[cellDirty + 16 + 768 + 3 ] =
            pixels[cellDirty + 16 + 768 + 4 ] =
            pixels[cellDirty + 16 + 768 + 5 ] =
            pixels[cellDirty + 16 + 768 + 6 ] =
            pixels[cellDirty + 16 + 768 + 7 ] =
            pixels[cellDirty + 16 +1024 + 0 ] =
            pixels[cellDirty + 16 +1024 + 1 ] =
            pixels[cellDirty + 16 +1024 + 2 ] =
            pixels[cellDirty + 16 +1024 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 7 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 7 ] =
            pixels[cellDirty + 16 + 1280 + 0 ] =
            pixels[cellDirty + 16 + 1280 + 1 ] =
                (plane0 & 0x20) == 0 ? off : on;
            
            // Bit 4 paints columns 24-31, ending the left half of the 64-pixel cell.
            pixels[cellDirty + 16 + 8 + 0 ] =
            pixels[cellDirty + 16 + 8 + 1 ] =
            pixels[cellDirty + 16 + 8 + 2 ] =
            pixels[cellDirty + 16 + 8 + 3 ] =
            pixels[cellDirty + 16 + 8 + 4 ] =
            pixels[cellDirty + 16 + 8 + 5 ] =
            pixels[cellDirty + 16 + 8 + 6 ] =
            pixels[cellDirty + 16 + 8 + 7 ] =
            pixels[cellDirty + 16 + 256 + 8 + 0 ] =
            pixels[cellDirty + 16 + 256 + 8 + 1 ] =
            pixels[cellDirty + 16 + 256 + 8 + 2 ] =
            pixels[cellDirty + 16 + 256 + 8 + 3 ] =
            pixels[cellDirty + 16 + 256 + 8 + 4 ] =
            pixels[cellDirty + 16 + 256 + 8 + 5 ] =
            pixels[cellDirty + 16 + 256 + 8 + 6 ] =
            pixels[cellDirty + 16 + 256 + 8 + 7 ] =
            pixels[cellDirty + 16 + 512 + 8 + 0 ] =
            pixels[cellDirty + 16 + 512 + 8 + 1 ] =
            pixels[cellDirty + 16 + 512 + 8 + 2 ] =
            pixels[cellDirty + 16 + 512 + 8 + 3 ] =
            pixels[cellDirty + 16 + 512 + 8 + 4 ] =
            pixels[cellDirty + 16 + 512 + 8 + 5 ] =
            pixels[cellDirty + 16 + 512 + 8 + 6 ] =
            pixels[cellDirty + 16 + 512 + 8 + 7 ] =
            pixels[cellDirty + 16 + 768 + 8 + 0 ] =
            pixels[cellDirty + 16 + 768 + 8 + 1 ] =
            pixels[cellDirty + 16 + 768 + 8 + 2 ] =
            pixels[cellDirty + 16 + 768 + 8 + 3 ] =
            pixels[cellDirty + 16 + 768 + 8 + 4 ] =
            pixels[cellDirty + 16 + 768 + 8 + 5 ] =
            pixels[cellDirty + 16 + 768 + 8 + 6 ] =
            pixels[cellDirty + 16 + 768 + 8 + 7 ] =
            pixels[cellDirty + 16 +1024 + 8 + 0 ] =
            pixels[cellDirty + 16 +1024 + 8 + 1 ] =
            pixels[cellDirty + 16 +1024 + 8 + 2 ] =
            pixels[cellDirty + 16 +1024 + 8 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 8 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 8 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 8 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 8 + 7 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 0 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 1 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 2 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 7 ] =
            pixels[cellDirty + 16 + 1280 + 8 + 0 ] =
            pixels[cellDirty + 16 + 1280 + 8 + 1 ] =
                (plane0 & 0x10) == 0 ? off : on;
            
            // Bit 3 paints columns 32-39; the +32 offset starts the right half.
            pixels[cellDirty + 32 + 0 ] =
            pixels[cellDirty + 32 + 1 ] =
            pixels[cellDirty + 32 + 2 ] =
            pixels[cellDirty + 32 + 3 ] =
            pixels[cellDirty + 32 + 4 ] =
            pixels[cellDirty + 32 + 5 ] =
            pixels[cellDirty + 32 + 6 ] =
            pixels[cellDirty + 32 + 7 ] =
            pixels[cellDirty + 32 + 256 + 0 ] =
            pixels[cellDirty + 32 + 256 + 1 ] =
            pixels[cellDirty + 32 + 256 + 2 ] =
            pixels[cellDirty + 32 + 256 + 3 ] =
            pixels[cellDirty + 32 + 256 + 4 ] =
            pixels[cellDirty + 32 + 256 + 5 ] =
            pixels[cellDirty + 32 + 256 + 6 ] =
            pixels[cellDirty + 32 + 256 + 7 ] =
            pixels[cellDirty + 32 + 512 + 0 ] =
            pixels[cellDirty + 32 + 512 + 1 ] =
            pixels[cellDirty + 32 + 512 + 2 ] =
            pixels[cellDirty + 32 + 512 + 3 ] =
            pixels[cellDirty + 32 + 512 + 4 ] =
            pixels[cellDirty + 32 + 512 + 5 ] =
            pixels[cellDirty + 32 + 512 + 6 ] =
            pixels[cellDirty + 32 + 512 + 7 ] =
            pixels[cellDirty + 32 + 768 + 0 ] =
            pixels[cellDirty + 32 + 768 + 1 ] =
            pixels[cellDirty + 32 + 768 + 2 ] =
            pixels[cellDirty + 32 + 768 + 3 ] =
            pixels[cellDirty + 32 + 768 + 4 ] =
            pixels[cellDirty + 32 + 768 + 5 ] =
            pixels[cellDirty + 32 + 768 + 6 ] =
            pixels[cellDirty + 32 + 768 + 7 ] =
            pixels[cellDirty + 32 +1024 + 0 ] =
            pixels[cellDirty + 32 +1024 + 1 ] =
            pixels[cellDirty + 32 +1024 + 2 ] =
            pixels[cellDirty + 32 +1024 + 3 ] =
            pixels[cellDirty + 32 + 1024 + 4 ] =
            pixels[cellDirty + 32 + 1024 + 5 ] =
            pixels[cellDirty + 32 + 1024 + 6 ] =
            pixels[cellDirty + 32 + 1024 + 7 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 3 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 7 ] =
            pixels[cellDirty + 32 + 1280 + 0 ] =
            pixels[cellDirty + 32 + 1280 + 1 ] =
                (plane0 & 0x08) == 0 ? off : on;

            // Bit 2 paints columns 40-47. Example: plane0 0x0c lights columns 32-47.
            pixels[cellDirty + 32 + 8 + 0 ] =
            pixels[cellDirty + 32 + 8 + 1 ] =
            pixels[cellDirty + 32 + 8 + 2 ] =
            pixels[cellDirty + 32 + 8 + 3 ] =
            pixels[cellDirty + 32 + 8 + 4 ] =
            pixels[cellDirty + 32 + 8 + 5 ] =
            pixels[cellDirty + 32 + 8 + 6 ] =
            pixels[cellDirty + 32 + 8 + 7 ] =
            pixels[cellDirty + 32 + 256 + 8 + 0 ] =
            pixels[cellDirty + 32 + 256 + 8 + 1 ] =
            pixels[cellDirty + 32 + 256 + 8 + 2 ] =
            pixels[cellDirty + 32 + 256 + 8 + 3 ] =
            pixels[cellDirty + 32 + 256 + 8 + 4 ] =
            pixels[cellDirty + 32 + 256 + 8 + 5 ] =
            pixels[cellDirty + 32 + 256 + 8 + 6 ] =
            pixels[cellDirty + 32 + 256 + 8 + 7 ] =
            pixels[cellDirty + 32 + 512 + 8 + 0 ] =
            pixels[cellDirty + 32 + 512 + 8 + 1 ] =
            pixels[cellDirty + 32 + 512 + 8 + 2 ] =
            pixels[cellDirty + 32 + 512 + 8 + 3 ] =
            pixels[cellDirty + 32 + 512 + 8 + 4 ] =
            pixels[cellDirty + 32 + 512 + 8 + 5 ] =
            pixels[cellDirty + 32 + 512 + 8 + 6 ] =
            pixels[cellDirty + 32 + 512 + 8 + 7 ] =
            pixels[cellDirty + 32 + 768 + 8 + 0 ] =
            pixels[cellDirty + 32 + 768 + 8 + 1 ] =
            pixels[cellDirty + 32 + 768 + 8 + 2 ] =
            pixels[cellDirty + 32 + 768 + 8 + 3 ] =
            pixels[cellDirty + 32 + 768 + 8 + 4 ] =
            pixels[cellDirty + 32 + 768 + 8 + 5 ] =
            pixels[cellDirty + 32 + 768 + 8 + 6 ] =
            pixels[cellDirty + 32 + 768 + 8 + 7 ] =
            pixels[cellDirty + 32 +1024 + 8 + 0 ] =
            pixels[cellDirty + 32 +1024 + 8 + 1 ] =
            pixels[cellDirty + 32 +1024 + 8 + 2 ] =
            pixels[cellDirty + 32 +1024 + 8 + 3 ] =
            pixels[cellDirty + 32 + 1024 + 8 + 4 ] =
            pixels[cellDirty + 32 + 1024 + 8 + 5 ] =
            pixels[cellDirty + 32 + 1024 + 8 + 6 ] =
            pixels[cellDirty + 32 + 1024 + 8 + 7 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 0 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 1 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 2 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 3 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 4 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 5 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 6 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 7 ] =
            pixels[cellDirty + 32 + 1280 + 8 + 0 ] =
            pixels[cellDirty + 32 + 1280 + 8 + 1 ] =
                (plane0 & 0x04) == 0 ? off : on;
            
            // Bit 1 paints columns 48-55: 8 pixels per row over six rows, 48 pixels per strip.
            pixels[cellDirty + 48 + 0 ] =
            pixels[cellDirty + 48 + 1 ] =
            pixels[cellDirty + 48 + 2 ] =
            pixels[cellDirty + 48 + 3 ] =
            pixels[cellDirty + 48 + 4 ] =
            pixels[cellDirty + 48 + 5 ] =
            pixels[cellDirty + 48 + 6 ] =
            pixels[cellDirty + 48 + 7 ] =
            pixels[cellDirty + 48 + 256 + 0 ] =
            pixels[cellDirty + 48 + 256 + 1 ] =
            pixels[cellDirty + 48 + 256 + 2 ] =
            pixels[cellDirty + 48 + 256 + 3 ] =
            pixels[cellDirty + 48 + 256 + 4 ] =
            pixels[cellDirty + 48 + 256 + 5 ] =
            pixels[cellDirty + 48 + 256 + 6 ] =
            pixels[cellDirty + 48 + 256 + 7 ] =
            pixels[cellDirty + 48 + 512 + 0 ] =
            pixels[cellDirty + 48 + 512 + 1 ] =
            pixels[cellDirty + 48 + 512 + 2 ] =
            pixels[cellDirty + 48 + 512 + 3 ] =
            pixels[cellDirty + 48 + 512 + 4 ] =
            pixels[cellDirty + 48 + 512 + 5 ] =
            pixels[cellDirty + 48 + 512 + 6 ] =
            pixels[cellDirty + 48 + 512 + 7 ] =
            pixels[cellDirty + 48 + 768 + 0 ] =
            pixels[cellDirty + 48 + 768 + 1 ] =
            pixels[cellDirty + 48 + 768 + 2 ] =
            pixels[cellDirty + 48 + 768 + 3 ] =
            pixels[cellDirty + 48 + 768 + 4 ] =
            pixels[cellDirty + 48 + 768 + 5 ] =
            pixels[cellDirty + 48 + 768 + 6 ] =
            pixels[cellDirty + 48 + 768 + 7 ] =
            pixels[cellDirty + 48 +1024 + 0 ] =
            pixels[cellDirty + 48 +1024 + 1 ] =
            pixels[cellDirty + 48 +1024 + 2 ] =
            pixels[cellDirty + 48 +1024 + 3 ] =
            pixels[cellDirty + 48 + 1024 + 4 ] =
            pixels[cellDirty + 48 + 1024 + 5 ] =
            pixels[cellDirty + 48 + 1024 + 6 ] =
            pixels[cellDirty + 48 + 1024 + 7 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 3 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 7 ] =
            pixels[cellDirty + 48 + 1280 + 0 ] =
            pixels[cellDirty + 48 + 1280 + 1 ] =
                (plane0 & 0x02) == 0 ? off : on;
            
            // Bit 0 paints the last strip, columns 56-63, which ends at cellDirty + 63 in each
            // row.
            pixels[cellDirty + 48 + 8 + 0 ] =
            pixels[cellDirty + 48 + 8 + 1 ] =
            pixels[cellDirty + 48 + 8 + 2 ] =
            pixels[cellDirty + 48 + 8 + 3 ] =
            pixels[cellDirty + 48 + 8 + 4 ] =
            pixels[cellDirty + 48 + 8 + 5 ] =
            pixels[cellDirty + 48 + 8 + 6 ] =
            pixels[cellDirty + 48 + 8 + 7 ] =
            pixels[cellDirty + 48 + 256 + 8 + 0 ] =
            pixels[cellDirty + 48 + 256 + 8 + 1 ] =
            pixels[cellDirty + 48 + 256 + 8 + 2 ] =
            pixels[cellDirty + 48 + 256 + 8 + 3 ] =
            pixels[cellDirty + 48 + 256 + 8 + 4 ] =
            pixels[cellDirty + 48 + 256 + 8 + 5 ] =
            pixels[cellDirty + 48 + 256 + 8 + 6 ] =
            pixels[cellDirty + 48 + 256 + 8 + 7 ] =
            pixels[cellDirty + 48 + 512 + 8 + 0 ] =
            pixels[cellDirty + 48 + 512 + 8 + 1 ] =
            pixels[cellDirty + 48 + 512 + 8 + 2 ] =
            pixels[cellDirty + 48 + 512 + 8 + 3 ] =
            pixels[cellDirty + 48 + 512 + 8 + 4 ] =
            pixels[cellDirty + 48 + 512 + 8 + 5 ] =
            pixels[cellDirty + 48 + 512 + 8 + 6 ] =
            pixels[cellDirty + 48 + 512 + 8 + 7 ] =
            pixels[cellDirty + 48 + 768 + 8 + 0 ] =
            pixels[cellDirty + 48 + 768 + 8 + 1 ] =
            pixels[cellDirty + 48 + 768 + 8 + 2 ] =
            pixels[cellDirty + 48 + 768 + 8 + 3 ] =
            pixels[cellDirty + 48 + 768 + 8 + 4 ] =
            pixels[cellDirty + 48 + 768 + 8 + 5 ] =
            pixels[cellDirty + 48 + 768 + 8 + 6 ] =
            pixels[cellDirty + 48 + 768 + 8 + 7 ] =
            pixels[cellDirty + 48 +1024 + 8 + 0 ] =
            pixels[cellDirty + 48 +1024 + 8 + 1 ] =
            pixels[cellDirty + 48 +1024 + 8 + 2 ] =
            pixels[cellDirty + 48 +1024 + 8 + 3 ] =
            pixels[cellDirty + 48 + 1024 + 8 + 4 ] =
            pixels[cellDirty + 48 + 1024 + 8 + 5 ] =
            pixels[cellDirty + 48 + 1024 + 8 + 6 ] =
            pixels[cellDirty + 48 + 1024 + 8 + 7 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 0 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 1 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 2 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 3 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 4 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 5 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 6 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 7 ] =
            pixels[cellDirty + 48 + 1280 + 8 + 0 ] =
            pixels[cellDirty + 48 + 1280 + 8 + 1 ] =
                (plane0 & 0x01) == 0 ? off : on;
            
            // Cell i is column i & 3 of band i >>> 2: x is that column times 64 and y the band
            // times 6. Example: cell 9 gives x 64 and y 12.
            output.drawRow((i & 3) << 6,
                            (i >>> 2) * 6);

            // Raw plane0 is stored, as in renderHalfPlane, so the next pass skips this cell until
            // its plane0 value changes.
            dirty[i] = plane0;
            
            // Each cell adds 64; the fourth cell of a band adds 1344, which is 64 plus five rows
            // of 256. Over one band: 3 × 64 + 1344 = 1536, six full rows.
            cellDirty += (i & 3) == 3 ? 1344 : 64;
        }

        output.endFrame(background);
        redrawCycles += 4258540;

        // 174080 / 4 is a constant integer division and gives 43520.
        return(174080 / 4);
    }

    /**
     * Two-plane pass over 128 cells of 64 by 6 pixels. It reads 128 entries from each plane, the
     * planes 256 apart, and colours each 8-pixel strip from palette through paletteSelect. It uses
     * the same tagged cache entries as the inline pass in draw, and returns 87040, or
     * renderFullPlane's 43520 when it falls back.
     */
    private
    int renderMixedPlane()
    {
        // one-bit mode falls back to the monochrome renderer
        if((modeBits & 2) == 2)
        {
            // The fallback runs renderFullPlane's own frame, cache stores and redrawCycles step,
            // so none of the code below executes in that case.
            return(renderFullPlane());
        }

        // Same 64 by 6 cells and band layout as renderFullPlane.
        output.startFrame(/*width=*/64, /*height=*/6);
        int cellDirty = 0;

        // 128 cells; plane1 for cell i is at baseOffset + 256 + i, inside the second range that
        // selectBank reports.
        for(int i = 0; i < 128; i++)
        {
            int plane0 = memory[baseOffset +       i ];
            int plane1 = memory[baseOffset + 256 + i ];

            // Same packing as the inline pass in draw, so the tag from tileFlags forces a repaint
            // when the mode changes. Example: modeBits 0x0c, plane0 0x00 and plane1 0xff give
            // 0x0dff00.
            int entry = tileFlags | plane0 | (plane1 << 8);
            if(entry == dirty[i])
            {
                // unchanged tile: skip its pixels
                cellDirty += (i & 3) == 3 ? 1344 : 64;
                // A skipped cell has already advanced cellDirty by the step of a drawn cell, so
                // later cells keep their positions.
                continue;
            }

            // 0 bit is right of 1 bit

            pixels[       cellDirty +       0 ] =
            pixels[       cellDirty +       1 ] =
            pixels[       cellDirty +       2 ] =
            pixels[       cellDirty +       3 ] =
            pixels[       cellDirty +       4 ] =
            pixels[       cellDirty +       5 ] =
            pixels[       cellDirty +       6 ] =
            pixels[       cellDirty +       7 ] =
            pixels[       cellDirty + 256 + 0 ] =
            pixels[       cellDirty + 256 + 1 ] =
            pixels[       cellDirty + 256 + 2 ] =
            pixels[       cellDirty + 256 + 3 ] =
            pixels[       cellDirty + 256 + 4 ] =
            pixels[       cellDirty + 256 + 5 ] =
            pixels[       cellDirty + 256 + 6 ] =
            pixels[       cellDirty + 256 + 7 ] =
            pixels[       cellDirty + 512 + 0 ] =
            pixels[       cellDirty + 512 + 1 ] =
            pixels[       cellDirty + 512 + 2 ] =
            pixels[       cellDirty + 512 + 3 ] =
            pixels[       cellDirty + 512 + 4 ] =
            pixels[       cellDirty + 512 + 5 ] =
            pixels[       cellDirty + 512 + 6 ] =
            pixels[       cellDirty + 512 + 7 ] =
            pixels[       cellDirty + 768 + 0 ] =
            pixels[       cellDirty + 768 + 1 ] =
            pixels[       cellDirty + 768 + 2 ] =
            pixels[       cellDirty + 768 + 3 ] =
            pixels[       cellDirty + 768 + 4 ] =
            pixels[       cellDirty + 768 + 5 ] =
            pixels[       cellDirty + 768 + 6 ] =
            pixels[       cellDirty + 768 + 7 ] =
            pixels[       cellDirty +1024 + 0 ] =
            pixels[       cellDirty +1024 + 1 ] =
            pixels[       cellDirty +1024 + 2 ] =
            pixels[       cellDirty +1024 + 3 ] =
            pixels[       cellDirty +1024 + 4 ] =
            pixels[       cellDirty +1024 + 5 ] =
            pixels[       cellDirty +1024 + 6 ] =
            pixels[       cellDirty +1024 + 7 ] =
            pixels[       cellDirty +1024 + 256 + 0 ] =
            pixels[       cellDirty +1024 + 256 + 1 ] =
            pixels[       cellDirty +1024 + 256 + 2 ] =
            pixels[       cellDirty +1024 + 256 + 3 ] =
            pixels[       cellDirty +1024 + 256 + 4 ] =
            pixels[       cellDirty +1024 + 256 + 5 ] =
            pixels[       cellDirty +1024 + 256 + 6 ] =
            pixels[       cellDirty +1024 + 256 + 7 ] =
            pixels[       cellDirty +1280 + 0 ] =
            pixels[       cellDirty +1280 + 1 ] =
                palette[paletteSelect | (plane0 & 0x80) >>> 6 | (plane1 & 0x80) >>> 7];

            // Bit 6 fills columns 8-15 of all six rows. With plane0 0x40, plane1 0x40 and
            // paletteSelect 4, the index is 7, which setupFile sets to foreground.
            pixels[cellDirty +       8 + 0 ] =
            pixels[cellDirty +       8 + 1 ] =
            pixels[cellDirty +       8 + 2 ] =
            pixels[cellDirty +       8 + 3 ] =
            pixels[cellDirty +       8 + 4 ] =
            pixels[cellDirty +       8 + 5 ] =
            pixels[cellDirty +       8 + 6 ] =
            pixels[cellDirty +       8 + 7 ] =
            pixels[cellDirty + 256 + 8 + 0 ] =
            pixels[cellDirty + 256 + 8 + 1 ] =
            pixels[cellDirty + 256 + 8 + 2 ] =
            pixels[cellDirty + 256 + 8 + 3 ] =
            pixels[cellDirty + 256 + 8 + 4 ] =
            pixels[cellDirty + 256 + 8 + 5 ] =
            pixels[cellDirty + 256 + 8 + 6 ] =
            pixels[cellDirty + 256 + 8 + 7 ] =
            pixels[cellDirty + 512 + 8 + 0 ] =
            pixels[cellDirty + 512 + 8 + 1 ] =
            pixels[cellDirty + 512 + 8 + 2 ] =
            pixels[cellDirty + 512 + 8 + 3 ] =
            pixels[cellDirty + 512 + 8 + 4 ] =
            pixels[cellDirty + 512 + 8 + 5 ] =
            pixels[cellDirty + 512 + 8 + 6 ] =
            pixels[cellDirty + 512 + 8 + 7 ] =
            pixels[cellDirty + 768 + 8 + 0 ] =
            pixels[cellDirty + 768 + 8 + 1 ] =
            pixels[cellDirty + 768 + 8 + 2 ] =
            pixels[cellDirty + 768 + 8 + 3 ] =
            pixels[cellDirty + 768 + 8 + 4 ] =
            pixels[cellDirty + 768 + 8 + 5 ] =
            pixels[cellDirty + 768 + 8 + 6 ] =
            pixels[cellDirty + 768 + 8 + 7 ] =
            pixels[cellDirty +1024 + 8 + 0 ] =
            pixels[cellDirty +1024 + 8 + 1 ] =
            pixels[cellDirty +1024 + 8 + 2 ] =
            pixels[cellDirty +1024 + 8 + 3 ] =
            pixels[cellDirty +1024 + 8 + 4 ] =
            pixels[cellDirty +1024 + 8 + 5 ] =
            pixels[cellDirty +1024 + 8 + 6 ] =
            pixels[cellDirty +1024 + 8 + 7 ] =
            pixels[cellDirty +1024 + 256 + 8 + 0 ] =
            pixels[cellDirty +1024 + 256 + 8 + 1 ] =
            pixels[cellDirty +1024 + 256 + 8 + 2 ] =
            pixels[cellDirty +1024 + 256 + 8 + 3 ] =
            pixels[cellDirty +1024 + 256 + 8 + 4 ] =
            pixels[cellDirty +1024 + 256 + 8 + 5 ] =
            pixels[cellDirty +1024 + 256 + 8 + 6 ] =
            pixels[cellDirty +1024 + 256 + 8 + 7 ] =
            pixels[cellDirty +1280 + 8 + 0 ] =
            pixels[cellDirty +1280 + 8 + 1 ] =
                palette[paletteSelect | (plane0 & 0x40) >>> 5 | (plane1 & 0x40) >>> 6];

            // Bit 5 fills columns 16-23. Example: paletteSelect 12 with only plane1's bit set
            // gives index 13.
            pixels[cellDirty + 16 + 0 ] =
            pixels[cellDirty + 16 + 1 ] =
            pixels[cellDirty + 16 + 2 ] =
            pixels[cellDirty + 16 + 3 ] =
            pixels[cellDirty + 16 + 4 ] =
            pixels[cellDirty + 16 + 5 ] =
            pixels[cellDirty + 16 + 6 ] =
            pixels[cellDirty + 16 + 7 ] =
            pixels[cellDirty + 16 + 256 + 0 ] =
            pixels[cellDirty + 16 + 256 + 1 ] =
            pixels[cellDirty + 16 + 256 + 2 ] =
            pixels[cellDirty + 16 + 256 + 3 ] =
            pixels[cellDirty + 16 + 256 + 4 ] =
            pixels[cellDirty + 16 + 256 + 5 ] =
            pixels[cellDirty + 16 + 256 + 6 ] =
            pixels[cellDirty + 16 + 256 + 7 ] =
            pixels[cellDirty + 16 + 512 + 0 ] =
            pixels[cellDirty + 16 + 512 + 1 ] =
            pixels[cellDirty + 16 + 512 + 2 ] =
            pixels[cellDirty + 16 + 512 + 3 ] =
            pixels[cellDirty + 16 + 512 + 4 ] =
            pixels[cellDirty + 16 + 512 + 5 ] =
            pixels[cellDirty + 16 + 512 + 6 ] =
            pixels[cellDirty + 16 + 512 + 7 ] =
            pixels[cellDirty + 16 + 768 + 0 ] =
            pixels[cellDirty + 16 + 768 + 1 ] =
            pixels[cellDirty + 16 + 768 + 2 ] =
            pixels[cellDirty + 16 + 768 + 3 ] =
            pixels[cellDirty + 16 + 768 + 4 ] =
            pixels[cellDirty + 16 + 768 + 5 ] =
            pixels[cellDirty + 16 + 768 + 6 ] =
            pixels[cellDirty + 16 + 768 + 7 ] =
            pixels[cellDirty + 16 +1024 + 0 ] =
            pixels[cellDirty + 16 +1024 + 1 ] =
            pixels[cellDirty + 16 +1024 + 2 ] =
            pixels[cellDirty + 16 +1024 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 7 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 7 ] =
            pixels[cellDirty + 16 + 1280 + 0 ] =
            pixels[cellDirty + 16 + 1280 + 1 ] =
                palette[paletteSelect | (plane0 & 0x20) >>> 4 | (plane1 & 0x20) >>> 5];
            
            // Bit 4 fills columns 24-31; shifts of 3 and 4 bring the two bits to weights 2 and 1.
            pixels[cellDirty + 16 + 8 + 0 ] =
            pixels[cellDirty + 16 + 8 + 1 ] =
            pixels[cellDirty + 16 + 8 + 2 ] =
            pixels[cellDirty + 16 + 8 + 3 ] =
            pixels[cellDirty + 16 + 8 + 4 ] =
            pixels[cellDirty + 16 + 8 + 5 ] =
            pixels[cellDirty + 16 + 8 + 6 ] =
            pixels[cellDirty + 16 + 8 + 7 ] =
            pixels[cellDirty + 16 + 256 + 8 + 0 ] =
            pixels[cellDirty + 16 + 256 + 8 + 1 ] =
            pixels[cellDirty + 16 + 256 + 8 + 2 ] =
            pixels[cellDirty + 16 + 256 + 8 + 3 ] =
            pixels[cellDirty + 16 + 256 + 8 + 4 ] =
            pixels[cellDirty + 16 + 256 + 8 + 5 ] =
            pixels[cellDirty + 16 + 256 + 8 + 6 ] =
            pixels[cellDirty + 16 + 256 + 8 + 7 ] =
            pixels[cellDirty + 16 + 512 + 8 + 0 ] =
            pixels[cellDirty + 16 + 512 + 8 + 1 ] =
            pixels[cellDirty + 16 + 512 + 8 + 2 ] =
            pixels[cellDirty + 16 + 512 + 8 + 3 ] =
            pixels[cellDirty + 16 + 512 + 8 + 4 ] =
            pixels[cellDirty + 16 + 512 + 8 + 5 ] =
            pixels[cellDirty + 16 + 512 + 8 + 6 ] =
            pixels[cellDirty + 16 + 512 + 8 + 7 ] =
            pixels[cellDirty + 16 + 768 + 8 + 0 ] =
            pixels[cellDirty + 16 + 768 + 8 + 1 ] =
            pixels[cellDirty + 16 + 768 + 8 + 2 ] =
            pixels[cellDirty + 16 + 768 + 8 + 3 ] =
            pixels[cellDirty + 16 + 768 + 8 + 4 ] =
            pixels[cellDirty + 16 + 768 + 8 + 5 ] =
            pixels[cellDirty + 16 + 768 + 8 + 6 ] =
            pixels[cellDirty + 16 + 768 + 8 + 7 ] =
            pixels[cellDirty + 16 +1024 + 8 + 0 ] =
            pixels[cellDirty + 16 +1024 + 8 + 1 ] =
            pixels[cellDirty + 16 +1024 + 8 + 2 ] =
            pixels[cellDirty + 16 +1024 + 8 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 8 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 8 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 8 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 8 + 7 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 0 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 1 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 2 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 3 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 4 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 5 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 6 ] =
            pixels[cellDirty + 16 + 1024 + 256 + 8 + 7 ] =
            pixels[cellDirty + 16 + 1280 + 8 + 0 ] =
            pixels[cellDirty + 16 + 1280 + 8 + 1 ] =
                palette[paletteSelect | (plane0 & 0x10) >>> 3 | (plane1 & 0x10) >>> 4];
            
            // Bit 3 fills columns 32-39, the first strip of the right half. Both bits clear give
            // paletteSelect itself, for example palette[8] in group 8.
            pixels[cellDirty + 32 + 0 ] =
            pixels[cellDirty + 32 + 1 ] =
            pixels[cellDirty + 32 + 2 ] =
            pixels[cellDirty + 32 + 3 ] =
            pixels[cellDirty + 32 + 4 ] =
            pixels[cellDirty + 32 + 5 ] =
            pixels[cellDirty + 32 + 6 ] =
            pixels[cellDirty + 32 + 7 ] =
            pixels[cellDirty + 32 + 256 + 0 ] =
            pixels[cellDirty + 32 + 256 + 1 ] =
            pixels[cellDirty + 32 + 256 + 2 ] =
            pixels[cellDirty + 32 + 256 + 3 ] =
            pixels[cellDirty + 32 + 256 + 4 ] =
            pixels[cellDirty + 32 + 256 + 5 ] =
            pixels[cellDirty + 32 + 256 + 6 ] =
            pixels[cellDirty + 32 + 256 + 7 ] =
            pixels[cellDirty + 32 + 512 + 0 ] =
            pixels[cellDirty + 32 + 512 + 1 ] =
            pixels[cellDirty + 32 + 512 + 2 ] =
            pixels[cellDirty + 32 + 512 + 3 ] =
            pixels[cellDirty + 32 + 512 + 4 ] =
            pixels[cellDirty + 32 + 512 + 5 ] =
            pixels[cellDirty + 32 + 512 + 6 ] =
            pixels[cellDirty + 32 + 512 + 7 ] =
            pixels[cellDirty + 32 + 768 + 0 ] =
            pixels[cellDirty + 32 + 768 + 1 ] =
            pixels[cellDirty + 32 + 768 + 2 ] =
            pixels[cellDirty + 32 + 768 + 3 ] =
            pixels[cellDirty + 32 + 768 + 4 ] =
            pixels[cellDirty + 32 + 768 + 5 ] =
            pixels[cellDirty + 32 + 768 + 6 ] =
            pixels[cellDirty + 32 + 768 + 7 ] =
            pixels[cellDirty + 32 +1024 + 0 ] =
            pixels[cellDirty + 32 +1024 + 1 ] =
            pixels[cellDirty + 32 +1024 + 2 ] =
            pixels[cellDirty + 32 +1024 + 3 ] =
            pixels[cellDirty + 32 + 1024 + 4 ] =
            pixels[cellDirty + 32 + 1024 + 5 ] =
            pixels[cellDirty + 32 + 1024 + 6 ] =
            pixels[cellDirty + 32 + 1024 + 7 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 3 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 7 ] =
            pixels[cellDirty + 32 + 1280 + 0 ] =
            pixels[cellDirty + 32 + 1280 + 1 ] =
                palette[paletteSelect | (plane0 & 0x08) >>> 2 | (plane1 & 0x08) >>> 3];
            
            // Bit 2 fills columns 40-47. With paletteSelect 0 and only plane0's bit set the index
            // is 2, the colour taken from activeTable[3].
            pixels[cellDirty + 32 + 8 + 0 ] =
            pixels[cellDirty + 32 + 8 + 1 ] =
            pixels[cellDirty + 32 + 8 + 2 ] =
            pixels[cellDirty + 32 + 8 + 3 ] =
            pixels[cellDirty + 32 + 8 + 4 ] =
            pixels[cellDirty + 32 + 8 + 5 ] =
            pixels[cellDirty + 32 + 8 + 6 ] =
            pixels[cellDirty + 32 + 8 + 7 ] =
            pixels[cellDirty + 32 + 256 + 8 + 0 ] =
            pixels[cellDirty + 32 + 256 + 8 + 1 ] =
            pixels[cellDirty + 32 + 256 + 8 + 2 ] =
            pixels[cellDirty + 32 + 256 + 8 + 3 ] =
            pixels[cellDirty + 32 + 256 + 8 + 4 ] =
            pixels[cellDirty + 32 + 256 + 8 + 5 ] =
            pixels[cellDirty + 32 + 256 + 8 + 6 ] =
            pixels[cellDirty + 32 + 256 + 8 + 7 ] =
            pixels[cellDirty + 32 + 512 + 8 + 0 ] =
            pixels[cellDirty + 32 + 512 + 8 + 1 ] =
            pixels[cellDirty + 32 + 512 + 8 + 2 ] =
            pixels[cellDirty + 32 + 512 + 8 + 3 ] =
            pixels[cellDirty + 32 + 512 + 8 + 4 ] =
            pixels[cellDirty + 32 + 512 + 8 + 5 ] =
            pixels[cellDirty + 32 + 512 + 8 + 6 ] =
            pixels[cellDirty + 32 + 512 + 8 + 7 ] =
            pixels[cellDirty + 32 + 768 + 8 + 0 ] =
            pixels[cellDirty + 32 + 768 + 8 + 1 ] =
            pixels[cellDirty + 32 + 768 + 8 + 2 ] =
            pixels[cellDirty + 32 + 768 + 8 + 3 ] =
            pixels[cellDirty + 32 + 768 + 8 + 4 ] =
            pixels[cellDirty + 32 + 768 + 8 + 5 ] =
            pixels[cellDirty + 32 + 768 + 8 + 6 ] =
            pixels[cellDirty + 32 + 768 + 8 + 7 ] =
            pixels[cellDirty + 32 +1024 + 8 + 0 ] =
            pixels[cellDirty + 32 +1024 + 8 + 1 ] =
            pixels[cellDirty + 32 +1024 + 8 + 2 ] =
            pixels[cellDirty + 32 +1024 + 8 + 3 ] =
            pixels[cellDirty + 32 + 1024 + 8 + 4 ] =
            pixels[cellDirty + 32 + 1024 + 8 + 5 ] =
            pixels[cellDirty + 32 + 1024 + 8 + 6 ] =
            pixels[cellDirty + 32 + 1024 + 8 + 7 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 0 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 1 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 2 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 3 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 4 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 5 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 6 ] =
            pixels[cellDirty + 32 + 1024 + 256 + 8 + 7 ] =
            pixels[cellDirty + 32 + 1280 + 8 + 0 ] =
            pixels[cellDirty + 32 + 1280 + 8 + 1 ] =
                palette[paletteSelect | (plane0 & 0x04) >>> 1 | (plane1 & 0x04) >>> 2];
            
            // Bit 1 fills columns 48-55; plane0 & 0x02 already has weight 2 and is used unshifted.
            pixels[cellDirty + 48 + 0 ] =
            pixels[cellDirty + 48 + 1 ] =
            pixels[cellDirty + 48 + 2 ] =
            pixels[cellDirty + 48 + 3 ] =
            pixels[cellDirty + 48 + 4 ] =
            pixels[cellDirty + 48 + 5 ] =
            pixels[cellDirty + 48 + 6 ] =
            pixels[cellDirty + 48 + 7 ] =
            pixels[cellDirty + 48 + 256 + 0 ] =
            pixels[cellDirty + 48 + 256 + 1 ] =
            pixels[cellDirty + 48 + 256 + 2 ] =
            pixels[cellDirty + 48 + 256 + 3 ] =
            pixels[cellDirty + 48 + 256 + 4 ] =
            pixels[cellDirty + 48 + 256 + 5 ] =
            pixels[cellDirty + 48 + 256 + 6 ] =
            pixels[cellDirty + 48 + 256 + 7 ] =
            pixels[cellDirty + 48 + 512 + 0 ] =
            pixels[cellDirty + 48 + 512 + 1 ] =
            pixels[cellDirty + 48 + 512 + 2 ] =
            pixels[cellDirty + 48 + 512 + 3 ] =
            pixels[cellDirty + 48 + 512 + 4 ] =
            pixels[cellDirty + 48 + 512 + 5 ] =
            pixels[cellDirty + 48 + 512 + 6 ] =
            pixels[cellDirty + 48 + 512 + 7 ] =
            pixels[cellDirty + 48 + 768 + 0 ] =
            pixels[cellDirty + 48 + 768 + 1 ] =
            pixels[cellDirty + 48 + 768 + 2 ] =
            pixels[cellDirty + 48 + 768 + 3 ] =
            pixels[cellDirty + 48 + 768 + 4 ] =
            pixels[cellDirty + 48 + 768 + 5 ] =
            pixels[cellDirty + 48 + 768 + 6 ] =
            pixels[cellDirty + 48 + 768 + 7 ] =
            pixels[cellDirty + 48 +1024 + 0 ] =
            pixels[cellDirty + 48 +1024 + 1 ] =
            pixels[cellDirty + 48 +1024 + 2 ] =
            pixels[cellDirty + 48 +1024 + 3 ] =
            pixels[cellDirty + 48 + 1024 + 4 ] =
            pixels[cellDirty + 48 + 1024 + 5 ] =
            pixels[cellDirty + 48 + 1024 + 6 ] =
            pixels[cellDirty + 48 + 1024 + 7 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 0 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 1 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 2 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 3 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 4 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 5 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 6 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 7 ] =
            pixels[cellDirty + 48 + 1280 + 0 ] =
            pixels[cellDirty + 48 + 1280 + 1 ] =
                palette[paletteSelect | (plane0 & 0x02)   | (plane1 & 0x02) >>> 1];
            
            // Bit 0 fills columns 56-63; plane0's bit is shifted up to weight 2 while plane1's
            // stays at weight 1.
            pixels[cellDirty + 48 + 8 + 0 ] =
            pixels[cellDirty + 48 + 8 + 1 ] =
            pixels[cellDirty + 48 + 8 + 2 ] =
            pixels[cellDirty + 48 + 8 + 3 ] =
            pixels[cellDirty + 48 + 8 + 4 ] =
            pixels[cellDirty + 48 + 8 + 5 ] =
            pixels[cellDirty + 48 + 8 + 6 ] =
            pixels[cellDirty + 48 + 8 + 7 ] =
            pixels[cellDirty + 48 + 256 + 8 + 0 ] =
            pixels[cellDirty + 48 + 256 + 8 + 1 ] =
            pixels[cellDirty + 48 + 256 + 8 + 2 ] =
            pixels[cellDirty + 48 + 256 + 8 + 3 ] =
            pixels[cellDirty + 48 + 256 + 8 + 4 ] =
            pixels[cellDirty + 48 + 256 + 8 + 5 ] =
            pixels[cellDirty + 48 + 256 + 8 + 6 ] =
            pixels[cellDirty + 48 + 256 + 8 + 7 ] =
            pixels[cellDirty + 48 + 512 + 8 + 0 ] =
            pixels[cellDirty + 48 + 512 + 8 + 1 ] =
            pixels[cellDirty + 48 + 512 + 8 + 2 ] =
            pixels[cellDirty + 48 + 512 + 8 + 3 ] =
            pixels[cellDirty + 48 + 512 + 8 + 4 ] =
            pixels[cellDirty + 48 + 512 + 8 + 5 ] =
            pixels[cellDirty + 48 + 512 + 8 + 6 ] =
            pixels[cellDirty + 48 + 512 + 8 + 7 ] =
            pixels[cellDirty + 48 + 768 + 8 + 0 ] =
            pixels[cellDirty + 48 + 768 + 8 + 1 ] =
            pixels[cellDirty + 48 + 768 + 8 + 2 ] =
            pixels[cellDirty + 48 + 768 + 8 + 3 ] =
            pixels[cellDirty + 48 + 768 + 8 + 4 ] =
            pixels[cellDirty + 48 + 768 + 8 + 5 ] =
            pixels[cellDirty + 48 + 768 + 8 + 6 ] =
            pixels[cellDirty + 48 + 768 + 8 + 7 ] =
            pixels[cellDirty + 48 +1024 + 8 + 0 ] =
            pixels[cellDirty + 48 +1024 + 8 + 1 ] =
            pixels[cellDirty + 48 +1024 + 8 + 2 ] =
            pixels[cellDirty + 48 +1024 + 8 + 3 ] =
            pixels[cellDirty + 48 + 1024 + 8 + 4 ] =
            pixels[cellDirty + 48 + 1024 + 8 + 5 ] =
            pixels[cellDirty + 48 + 1024 + 8 + 6 ] =
            pixels[cellDirty + 48 + 1024 + 8 + 7 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 0 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 1 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 2 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 3 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 4 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 5 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 6 ] =
            pixels[cellDirty + 48 + 1024 + 256 + 8 + 7 ] =
            pixels[cellDirty + 48 + 1280 + 8 + 0 ] =
            pixels[cellDirty + 48 + 1280 + 8 + 1 ] =
                palette[paletteSelect | (plane0 & 0x01) << 1 | (plane1 & 0x01)];
            
            // Same mapping as renderFullPlane: cell 127 is column 3 of band 31, so x is 192 and y
            // is 186.
            output.drawRow((i & 3) << 6,
                            (i >>> 2) * 6);

            // The tagged entry is stored, so while memory values stay below 0x10000, a later
            // one-bit pass, which compares raw plane0, matches none of these cells and repaints
            // them.
            dirty[i] = entry;
            
            // Same step sequence as renderFullPlane: 64 per cell, then 1344 after every fourth
            // cell.
            cellDirty += (i & 3) == 3 ? 1344 : 64;
        }

        output.endFrame(background);
        // One period ahead, keeping any overshoot from the countdown in draw, as in the other
        // passes.
        redrawCycles += 4258540;

        // Same cost as renderHalfPlane, twice that of renderFullPlane.
        return(87040);
    }

    /**
     * After the superclass resolves the file, any type other than 0 rebuilds the palette from
     * activeTable, foreground and background. palette must already be allocated by reset. Cache entries
     * do not include colours, so new colours appear only in cells drawn later.
     */
    public final
    File setupFile(int type, File in)
    {
        // The superclass resolves the file first; activeTable, foreground and background are read
        // only after it returns.
        File out = super.setupFile(type, in);

        // Type 0 returns the superclass's result and leaves palette as it was.
        if(type == 0)
        {
            return(out);
        }

        // Groups 0 and 1 (entries 0-3 and 4-7) share activeTable[1..3] and differ only in their last
        // entry: background for group 0, foreground for group 1.
        palette[4] =
        palette[0] =
            activeTable[1];
        palette[5] =
        palette[1] =
            activeTable[2];
        palette[6] =
        palette[2] =
            activeTable[3];
        // Index 3 is the pixel value with both plane bits set, so in group 0 such a pixel shows
        // background.
        palette[3] =
            background;
        // With paletteSelect 4, a pixel with both plane bits set reaches index 7 and so shows
        // foreground.
        palette[7] =
            foreground;

        // Entries 8-10 splice bytes. activeTable[1] supplies all but the low byte and activeTable[4] the low
        // byte, with both top bytes OR-ed. Example: 0xff112233 and 0xff445566 give 0xff112266.
        palette[8] =
              activeTable[1] & ~0xff
            | activeTable[4] & ~0xffff00;
        // Here activeTable[5] supplies byte 1 and activeTable[2] the rest, so 0xff112233 with 0xff445566
        // gives 0xff115533.
        palette[9] =
              activeTable[2] & ~0xff00
            | activeTable[5] & ~0xff00ff;
        // Here activeTable[6] supplies byte 2, so 0xff112233 with 0xff445566 gives 0xff442233.
        palette[10] =
              activeTable[3] & ~0xff0000
            | activeTable[6] & ~0xffff;
        // Group 2 ends in background like group 0, so under modeBits 0x10 a pixel with both plane
        // bits set shows background.
        palette[11] = background;

        // Entries 12-14 swap roles with 8-10. The single byte now comes from activeTable[1..3] and the
        // rest from activeTable[4..6], so 0xff445566 with 0xff112233 gives 0xff445533.
        palette[12] =
              activeTable[4] & ~0xff
            | activeTable[1] & ~0xffff00;
        palette[13] =
              activeTable[5] & ~0xff00
            | activeTable[2] & ~0xff00ff;
        palette[14] =
              activeTable[6] & ~0xff0000
            | activeTable[3] & ~0xffff;
        // Group 3 ends in foreground like group 1; modeBits 0x18 gives paletteSelect 12, so a
        // pixel with both plane bits set shows foreground there.
        palette[15] = foreground;

        // Returns the superclass's result for every type; only the palette update depends on type.
        return(out);
    }

    /**
     * Only level 1 requests drawing; any other value requests off. The change takes effect in
     * draw, not here.
     */
    final
    void setEnabled(int level)
    {
        // The superclass receives every level, including values other than 1.
        super.setEnabled(level);

        // Example: level 2 sets pendingEnable to false, so the next latch in draw switches the
        // renderer off.
        pendingEnable = level == 1;
    }

    /**
     * Points rendering at bank 0-15 and returns the bank unchanged. Banks 0-3 select the 256-cell
     * one-bit layout, 4-7 the 128-cell one-bit layout, and 8-15 a two-plane layout whose mode
     * comes from the high bits of the table entry. It also posts, under the VRAM status key, the
     * memory range the chosen layout reads. It does not touch the dirty cache or redrawCycles, so
     * the new bank appears at the next regular pass.
     */
    public final
    int selectBank(int bank)
    {
        // A bank outside 0-15 throws ArrayIndexOutOfBoundsException here, before any field
        // changes.
        baseOffset = nameTableBases[bank];

        // wideMode is assigned inside the test. For banks 0-7 setMode is not called, so modeBits,
        // horizontalMode and paletteSelect keep their earlier values, which draw does not read for
        // those banks.
        if(!(wideMode = bank >= 8))
        {
            // Example: bank 2 gives narrowMode true and baseOffset 0x2400; bank 6 gives narrowMode
            // false with the same base.
            narrowMode = bank < 4;

            if(narrowMode)
            {
                // 256 cells, one entry each, so the reported range runs from baseOffset to
                // baseOffset + 255.
                HexUtil.setStatus
                (
                    "VRAM",
                    "0x"
                        + HexUtil.toHex(baseOffset, 2)
                        + "-"
                        + "0x"
                        + HexUtil.toHex(baseOffset + 255, 2)
                );
            }
            else
            {
                // 128 cells, so the reported range ends at baseOffset + 127.
                HexUtil.setStatus
                (
                    "VRAM",
                    "0x"
                        + HexUtil.toHex(baseOffset, 2)
                        + "-"
                        + "0x"
                        + HexUtil.toHex(baseOffset + 127, 2)
                );
            }

            // Table entries for banks 0-7 are below 0x10000, so baseOffset needs no mask on this
            // branch.
            return(bank);
        }

        // The mode must be taken before the mask below clears it. Example: bank 13's entry 0xc2000
        // gives mode 0x0c, so modeBits is 0x0c, horizontalMode false and paletteSelect 4.
        setMode(baseOffset >>> 16);
        // Leaves 0x2000 for every bank from 8 to 15.
        baseOffset &= 0xffff;

        // Tests the mode just taken from the table.
        if(horizontalMode)
        {
            // 256 cells in two planes of 256 entries each, one right after the other, so 512
            // entries from baseOffset.
            HexUtil.setStatus
            (
                "VRAM",
                "0x"
                    + HexUtil.toHex(baseOffset, 2)
                    + "-"
                    + "0x"
                    + HexUtil.toHex(baseOffset + 511, 2)
            );
        }
        else
        {
            // Plane1 starts 0x100 entries after plane0, matching the baseOffset + 256 reads in
            // renderMixedPlane; each plane uses only its first 128 entries.
            int plane1Base = baseOffset + 0x100;

            HexUtil.setStatus
            (
                "VRAM",
                "0x"
                    + HexUtil.toHex(baseOffset, 2)
                    + "-"
                    + "0x"
                    + HexUtil.toHex(baseOffset + 127, 2)
                        + " + "
                        + "0x"
                        + HexUtil.toHex(plane1Base, 2)
                    + "-"
                    + "0x"
                    + HexUtil.toHex(plane1Base + 127, 2)
            );
        }

        // Returns the bank it was given, as the branch for banks 0-7 does.
        return(bank);
    }
}
