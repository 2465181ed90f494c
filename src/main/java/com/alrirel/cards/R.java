package com.alrirel.cards;

/**
 * Wrapper class for the resource ids and values contained in the main module.
 */
public final class R {
  private R() {}

  public static final class anim {
    public static final int card_add_animation = 2130771992;

    private anim() {}
  }

  public static final class dimen {
    public static final int activity_horizontal_margin = 2131165265;

    public static final int activity_vertical_margin = 2131165266;

    private dimen() {}
  }

  public static final class drawable {
    public static final int undo = 2131231077;

    private drawable() {}
  }

  public static final class id {
    public static final int buttonUndoDelete = 2131296383;

    public static final int emptyLabel = 2131296498;

    public static final int emptyTextLayout = 2131296499;

    public static final int instruction = 2131296553;

    public static final int listView = 2131296579;

    public static final int swipeRefresh = 2131296818;

    public static final int undoAckTouchView = 2131296879;

    public static final int undoLayout = 2131296880;

    private id() {}
  }

  public static final class layout {
    public static final int cards_view = 2131492908;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131689472;

    private mipmap() {}
  }
}
