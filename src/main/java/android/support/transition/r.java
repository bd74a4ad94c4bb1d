package android.support.transition;

public final class r
{
    public static final class id
    {
        public static final int action_container = 2131230738;
        public static final int action_divider = 2131230740;
        public static final int action_image = 2131230741;
        public static final int action_text = 2131230747;
        public static final int actions = 2131230748;
        public static final int async = 2131230786;
        public static final int blocking = 2131230799;
        public static final int chronometer = 2131230833;
        public static final int forever = 2131230944;
        public static final int ghost_view = 2131230948;
        public static final int icon = 2131230968;
        public static final int icon_group = 2131230969;
        public static final int info = 2131230976;
        public static final int italic = 2131230982;
        public static final int line1 = 2131230993;
        public static final int line3 = 2131230994;
        public static final int normal = 2131231064;
        public static final int notification_background = 2131231067;
        public static final int notification_main_column = 2131231068;
        public static final int notification_main_column_container = 2131231069;
        public static final int parent_matrix = 2131231079;
        public static final int right_icon = 2131231131;
        public static final int right_side = 2131231132;
        public static final int save_image_matrix = 2131231141;
        public static final int save_non_transition_alpha = 2131231142;
        public static final int save_scale_type = 2131231143;
        public static final int tag_transition_group = 2131231239;
        public static final int text = 2131231241;
        public static final int text2 = 2131231242;
        public static final int time = 2131231254;
        public static final int title = 2131231264;
        public static final int transition_current_scene = 2131231278;
        public static final int transition_layout_save = 2131231279;
        public static final int transition_position = 2131231280;
        public static final int transition_scene_layoutid_cache = 2131231281;
        public static final int transition_transform = 2131231282;
    }
}
