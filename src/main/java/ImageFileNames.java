/**
 * Filenames of images used by the game
 */
public interface ImageFileNames {

    /**
     * names Image folder
     */
    final String[] fileNames = new String[]{
        "setas_extras.png",
        "attack_focus_buttons.png",
        "attack_focus_grid.png",
        "attack_training_hud.png",
        "board_new.png",
        "common_huds.png",
        "achievements.png",
        "dardoorgd.png",
        "dojo_back_part.png",
        "dojo2rgd.png",
        "dummy_done.png",
        "fannt.png",
        "focus_bar_hud.png",
        "face_mantis.png",
        "face_po.png",
        "face_shifu.png",
        "iron_break.png",
        "menu_barloading.png",
        "logo_24mas.png",
        "logo_kfp2.png",
        "logos_new2.png",
        "numbers.png",
        "plataforma.png",
        "po_attack_strip.png",
        "po_damage_strip.png",
        "po_defense_strip.png",
        "po_jump_strip.png",
        "po_focus2.png",
        "po_idle_strip.png",
        "po_rolling_strip.png",
        "po_smoke_strip.png",
        "shadow.png",
        "shifu_body_strip.png",
        "simonc.png",
        "buttons.png",
        "stone_break.png",
        "intro_back_bottom.png",
        "intro_back_top.png",
        "menu_back_out.png",
        "wood_break.png"
    };
}
