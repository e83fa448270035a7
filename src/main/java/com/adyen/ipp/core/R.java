package com.adyen.ipp.core;

// This file shows one fragment of the R class: the nested string resource holder with its
// resource identifiers. The rest of the class is in other files.
public final class R {

    public final static class string {

        public static int ippm_nexo_payment_options_message = 0x7f120669;

        public static int ippm_nexo_payment_split_message = 0x7f12066a;

        public static int ippm_nexo_payment_split_next_option_message = 0x7f12066b;

        public static int ippm_nexo_payment_split_next_pay_all = 0x7f12066c;

        public static int ippm_nexo_payment_split_unequally_error_header = 0x7f12066d;

        public static int ippm_nexo_payment_split_unequally_error_msg1 = 0x7f12066e;

        public static int ippm_nexo_payment_split_unequally_error_msg2 = 0x7f12066f;

        public static int ippm_nexo_salewakeup = 0x7f120670;

        public static int ippm_notification_sync_channel_description = 0x7f120671;

        public static int ippm_notification_sync_channel_name = 0x7f120672;

        public static int ippm_notification_sync_content_text = 0x7f120673;

        public static int ippm_notification_sync_content_title = 0x7f120674;

        public static int ippm_one_key_rating_instruction_skip = 0x7f120675;

        public static int ippm_opi_error = 0x7f120676;

        public static int ippm_opi_error_communication = 0x7f120677;

        public static int ippm_opi_error_couldnt_connect = 0x7f120678;

        public static int ippm_opi_error_default_currency = 0x7f120679;

        public static int ippm_opi_error_empty = 0x7f12067a;

        public static int ippm_opi_error_empty_pat_url = 0x7f12067b;

        public static int ippm_opi_error_interface_not_ready = 0x7f12067c;

        public static int ippm_opi_error_no_respcode = 0x7f12067d;

        public static int ippm_opi_error_no_xml = 0x7f12067e;

        public static int ippm_opi_error_timeout = 0x7f12067f;

        public static int ippm_opi_manual_header = 0x7f120680;

        public static int ippm_opi_manual_message = 0x7f120681;

        public static int ippm_opi_nocheck_message = 0x7f120682;

        public static int ippm_opi_nocheck_title = 0x7f120683;

        public static int ippm_opi_payment_changed_header = 0x7f120684;

        public static int ippm_opi_payment_changed_message = 0x7f120685;

        public static int ippm_opi_payment_changed_title = 0x7f120686;

        public static int ippm_opi_payment_finished_title = 0x7f120687;

        public static int ippm_opi_payment_sent = 0x7f120688;

        public static int ippm_opi_retry_message = 0x7f120689;

        public static int ippm_opi_retry_troubleshoot = 0x7f12068a;

        public static int ippm_opi_table_check = 0x7f12068b;

        public static int ippm_opi_troubleshoot_manually = 0x7f12068c;

        public static int ippm_opi_troubleshoot_message = 0x7f12068d;

        public static int ippm_opi_troubleshoot_void = 0x7f12068e;

        public static int ippm_opi_virtualreceipt_item_dsctamount_name = 0x7f12068f;

        public static int ippm_opi_virtualreceipt_item_prepaidamount_name = 0x7f120690;

        public static int ippm_opi_virtualreceipt_item_svcamount_name = 0x7f120691;

        public static int ippm_opi_virtualreceipt_item_taxamount_name = 0x7f120692;

        public static int ippm_opi_virtualreceipt_item_totalamount_name = 0x7f120693;

        public static int ippm_opi_void_failure = 0x7f120694;

        public static int ippm_opi_void_success = 0x7f120695;

        public static int ippm_opi_void_title = 0x7f120696;

        public static int ippm_partial_auth_approved_message = 0x7f120697;

        public static int ippm_pat_authenticate_error = 0x7f120698;

        public static int ippm_pat_authenticate_error_no_staff_found = 0x7f120699;

        public static int ippm_pat_authenticate_header = 0x7f12069a;

        public static int ippm_pat_authenticate_message = 0x7f12069b;

        public static int ippm_pat_authenticate_use_passcode = 0x7f12069c;

        public static int ippm_pat_cash_message = 0x7f12069d;

        public static int ippm_pat_details_check = 0x7f12069e;

        public static int ippm_pat_details_table = 0x7f12069f;

        public static int ippm_pat_header_remaining_amount = 0x7f1206a0;

        public static int ippm_pat_input_employee = 0x7f1206a1;

        public static int ippm_pat_options_cta_card = 0x7f1206a2;

        public static int ippm_pat_options_cta_cash = 0x7f1206a3;

        public static int ippm_pat_payment_type_selection_pay_with_option = 0x7f1206a4;

        public static int ippm_pat_remainder_selection_select_option = 0x7f1206a5;

        public static int ippm_pat_retrieve_check = 0x7f1206a6;

        public static int ippm_pat_retrieve_check_by_check = 0x7f1206a7;

        public static int ippm_pat_retrieve_check_by_table = 0x7f1206a8;

        public static int ippm_pat_retrieve_details = 0x7f1206a9;

        public static int ippm_pat_retrieve_header = 0x7f1206aa;

        public static int ippm_pat_retrieve_table = 0x7f1206ab;

        public static int ippm_pat_rvc_error_not_found = 0x7f1206ac;

        public static int ippm_pat_rvc_input_message = 0x7f1206ad;

        public static int ippm_pat_shortcut_title = 0x7f1206ae;

        public static int ippm_pat_split_amount_header = 0x7f1206af;

        public static int ippm_pat_split_amount_header_equal_split = 0x7f1206b0;

        public static int ippm_pat_split_amount_header_unequal_split = 0x7f1206b1;

        public static int ippm_pat_split_cta_next_next = 0x7f1206b2;

        public static int ippm_pat_split_cta_next_pay_all = 0x7f1206b3;

        public static int ippm_pat_split_cta_pay_later = 0x7f1206b4;

        public static int ippm_pat_split_cta_pay_total = 0x7f1206b5;

        public static int ippm_pat_split_cta_split_equally = 0x7f1206b6;

        public static int ippm_pat_split_cta_split_unequally = 0x7f1206b7;

        public static int ippm_pat_split_details_header = 0x7f1206b8;

        public static int ippm_pat_split_equally = 0x7f1206b9;

        public static int ippm_pat_split_equally_label = 0x7f1206ba;

        public static int ippm_pat_split_equally_message = 0x7f1206bb;

        public static int ippm_pat_split_unequally = 0x7f1206bc;

        public static int ippm_pat_split_unequally_error_header = 0x7f1206bd;

        public static int ippm_pat_split_unequally_error_msg1 = 0x7f1206be;

        public static int ippm_pat_split_unequally_error_msg2 = 0x7f1206bf;

        public static int ippm_pat_split_unequally_error_msg3 = 0x7f1206c0;

        public static int ippm_pat_split_unequally_label = 0x7f1206c1;

        public static int ippm_pat_split_unequally_message = 0x7f1206c2;

        public static int ippm_payment_cash_message = 0x7f1206c3;

        public static int ippm_payment_cash_title = 0x7f1206c4;

        public static int ippm_payment_next_no = 0x7f1206c5;

        public static int ippm_payment_next_yes = 0x7f1206c6;

        public static int ippm_payment_options_card = 0x7f1206c7;

        public static int ippm_payment_options_cash = 0x7f1206c8;

        public static int ippm_payment_options_header = 0x7f1206c9;

        public static int ippm_payment_remaining_amount = 0x7f1206ca;

        public static int ippm_payment_split_equally = 0x7f1206cb;

        public static int ippm_payment_split_equally_header = 0x7f1206cc;

        public static int ippm_payment_split_equally_message = 0x7f1206cd;

        public static int ippm_payment_split_header = 0x7f1206ce;

        public static int ippm_payment_split_unequally = 0x7f1206cf;

        public static int ippm_payment_split_unequally_header = 0x7f1206d0;

        public static int ippm_payment_split_unequally_message = 0x7f1206d1;

        public static int ippm_post_tx_thank_you_message_card_brand_specific = 0x7f1206d2;

        public static int ippm_request_display_image_error = 0x7f1206d3;

        public static int ippm_request_display_qrcode_instructions = 0x7f1206d4;

        public static int ippm_setup_online_connected_to = 0x7f1206d5;

        public static int ippm_setup_otp_information_timer = 0x7f1206d6;

        public static int ippm_setup_otp_intructions = 0x7f1206d7;

        public static int ippm_network_menu_label_usb_gadget_settings = 0x7f1205b8;

        public static int ippm_network_menu_label_wifi = 0x7f1205b9;

        public static int ippm_network_menu_label_wifi_settings = 0x7f1205ba;

        public static int ippm_network_menu_network_apply = 0x7f1205bb;

        public static int ippm_network_menu_network_bluetooth_available = 0x7f1205bc;

        public static int ippm_network_menu_network_bluetooth_base_connection_error_cable = 0x7f1205bd;

        public static int ippm_network_menu_network_bluetooth_base_connection_error_crash = 0x7f1205be;

        public static int ippm_network_menu_network_bluetooth_base_connection_error_unknown = 0x7f1205bf;

        public static int ippm_network_menu_network_bluetooth_connection_error_max_devices = 0x7f1205c0;

        public static int ippm_network_menu_network_bluetooth_connection_error_max_devices_cta = 0x7f1205c1;

        public static int ippm_network_menu_network_bluetooth_device_title = 0x7f1205c2;

        public static int ippm_network_menu_network_bluetooth_devices_connected_failed = 0x7f1205c3;

        public static int ippm_network_menu_network_bluetooth_devices_connected_no_ip_connection = 0x7f1205c4;

        public static int ippm_network_menu_network_bluetooth_devices_connected_success = 0x7f1205c5;

        public static int ippm_network_menu_network_bluetooth_devices_connecting = 0x7f1205c6;

        public static int ippm_network_menu_network_bluetooth_devices_disconnected_failed = 0x7f1205c7;

        public static int ippm_network_menu_network_bluetooth_devices_disconnected_success = 0x7f1205c8;

        public static int ippm_network_menu_network_bluetooth_devices_disconnecting = 0x7f1205c9;

        public static int ippm_network_menu_network_bluetooth_devices_none = 0x7f1205ca;

        public static int ippm_network_menu_network_bluetooth_devices_paired_failed = 0x7f1205cb;

        public static int ippm_network_menu_network_bluetooth_devices_paired_success = 0x7f1205cc;

        public static int ippm_network_menu_network_bluetooth_devices_pairing = 0x7f1205cd;

        public static int ippm_network_menu_network_bluetooth_devices_pairing_confirm_code = 0x7f1205ce;

        public static int ippm_network_menu_network_bluetooth_devices_title = 0x7f1205cf;

        public static int ippm_network_menu_network_bluetooth_devices_unpaired_failed = 0x7f1205d0;

        public static int ippm_network_menu_network_bluetooth_devices_unpaired_success = 0x7f1205d1;

        public static int ippm_network_menu_network_bluetooth_devices_unpairing = 0x7f1205d2;

        public static int ippm_network_menu_network_bluetooth_off_empty_state_sub_title = 0x7f1205d3;

        public static int ippm_network_menu_network_bluetooth_off_empty_state_title = 0x7f1205d4;

        public static int ippm_network_menu_network_bluetooth_on_empty_state_sub_title = 0x7f1205d5;

        public static int ippm_network_menu_network_bluetooth_on_empty_state_title = 0x7f1205d6;

        public static int ippm_network_menu_network_bluetooth_saved_devices = 0x7f1205d7;

        public static int ippm_network_menu_network_bluetooth_scanning = 0x7f1205d8;

        public static int ippm_network_menu_network_bluetooth_sub_title_01_off = 0x7f1205d9;

        public static int ippm_network_menu_network_bluetooth_sub_title_01_on = 0x7f1205da;

        public static int ippm_network_menu_network_bluetooth_sub_title_02 = 0x7f1205db;

        public static int ippm_network_menu_network_bluetooth_sub_title_03 = 0x7f1205dc;

        public static int ippm_network_menu_network_bluetooth_sub_title_04 = 0x7f1205dd;

        public static int ippm_network_menu_network_bluetooth_title_off = 0x7f1205de;

        public static int ippm_network_menu_network_bluetooth_title_on = 0x7f1205df;

        public static int ippm_network_menu_network_bluetooth_turned_off_fail = 0x7f1205e0;

        public static int ippm_network_menu_network_bluetooth_turned_off_success = 0x7f1205e1;

        public static int ippm_network_menu_network_bluetooth_turned_on_fail = 0x7f1205e2;

        public static int ippm_network_menu_network_bluetooth_turned_on_success = 0x7f1205e3;

        public static int ippm_network_menu_network_bluetooth_turning_off = 0x7f1205e4;

        public static int ippm_network_menu_network_bluetooth_turning_on = 0x7f1205e5;

        public static int ippm_network_menu_network_cellular_available = 0x7f1205e6;

        public static int ippm_network_menu_network_cellular_imsi_message = 0x7f1205e7;

        public static int ippm_network_menu_network_cellular_label_apn = 0x7f1205e8;

        public static int ippm_network_menu_network_cellular_label_cellular_state_active = 0x7f1205e9;

        public static int ippm_network_menu_network_cellular_label_cellular_state_inactive = 0x7f1205ea;

        public static int ippm_network_menu_network_cellular_label_iccid = 0x7f1205eb;

        public static int ippm_network_menu_network_cellular_label_imei = 0x7f1205ec;

        public static int ippm_network_menu_network_cellular_label_imsi = 0x7f1205ed;

        public static int ippm_network_menu_network_cellular_label_network_selection = 0x7f1205ee;

        public static int ippm_network_menu_network_cellular_label_operator = 0x7f1205ef;

        public static int ippm_network_menu_network_cellular_label_provider = 0x7f1205f0;

        public static int ippm_network_menu_network_cellular_label_roaming = 0x7f1205f1;

        public static int ippm_network_menu_network_cellular_label_service = 0x7f1205f2;

        public static int ippm_network_menu_network_cellular_label_signal = 0x7f1205f3;

        public static int ippm_network_menu_network_cellular_label_sim_selection = 0x7f1205f4;

        public static int ippm_network_menu_network_cellular_multi_imsi_select_operator = 0x7f1205f5;

        public static int ippm_network_menu_network_cellular_network_select_dialog_connect_heading = 0x7f1205f6;

        public static int ippm_network_menu_network_cellular_network_select_dialog_connect_subheading = 0x7f1205f7;

        public static int ippm_network_menu_network_cellular_network_select_dialog_heading = 0x7f1205f8;

        public static int ippm_network_menu_network_cellular_network_select_dialog_subheading = 0x7f1205f9;

        public static int ippm_network_menu_network_cellular_network_select_error = 0x7f1205fa;

        public static int ippm_network_menu_network_cellular_network_selection_loading = 0x7f1205fb;

        public static int ippm_network_menu_network_cellular_off_empty_state_sub_title = 0x7f1205fc;

        public static int ippm_network_menu_network_cellular_off_empty_state_title = 0x7f1205fd;

        public static int ippm_network_menu_network_cellular_on_empty_state_title = 0x7f1205fe;

        public static int ippm_network_menu_network_cellular_remote_sim_connecting = 0x7f1205ff;

        public static int ippm_network_menu_network_cellular_remote_sim_loading = 0x7f120600;

        public static int ippm_network_menu_network_cellular_remote_sim_on_empty_state_sub_title = 0x7f120601;

        public static int ippm_network_menu_network_cellular_remote_sim_rebooting = 0x7f120602;

        public static int ippm_network_menu_network_cellular_roaming_settings = 0x7f120603;

        public static int ippm_network_menu_network_cellular_scan_providers_title = 0x7f120604;

        public static int ippm_network_menu_network_cellular_scanning = 0x7f120605;

        public static int ippm_network_menu_network_cellular_scanresults_none = 0x7f120606;

        public static int ippm_network_menu_network_cellular_sub_title_01 = 0x7f120607;

        public static int ippm_network_menu_network_details_title = 0x7f120608;

        public static int ippm_network_menu_network_dhcp_loading = 0x7f120609;

        public static int ippm_network_menu_network_diagnostics_test_managed_engagement = 0x7f12060a;

        public static int ippm_network_menu_network_diagnostics_test_psp = 0x7f12060b;

        public static int ippm_network_menu_network_diagnostics_test_urls = 0x7f12060c;

        public static int ippm_network_menu_network_diagnostics_test_websocket = 0x7f12060d;

        public static int ippm_network_menu_network_diagnostics_title = 0x7f12060e;

        public static int ippm_network_menu_network_diagnostics_url_config = 0x7f12060f;

        public static int ippm_network_menu_network_diagnostics_url_firmware = 0x7f120610;

        public static int ippm_network_menu_network_diagnostics_url_payment = 0x7f120611;

        public static int ippm_network_menu_network_diagnostics_url_sync = 0x7f120612;

        public static int ippm_network_menu_network_ethernet_ip_type = 0x7f120613;

        public static int ippm_network_menu_network_ethernet_ip_type_dhcp = 0x7f120614;

        public static int ippm_network_menu_network_ethernet_ip_type_static = 0x7f120615;

        public static int ippm_network_menu_network_ethernet_off_empty_state_sub_title = 0x7f120616;

        public static int ippm_network_menu_network_ethernet_sub_title_01 = 0x7f120617;

        public static int ippm_network_menu_network_ethernet_sub_title_03 = 0x7f120618;

        public static int ippm_network_menu_network_ethernet_sub_title_04 = 0x7f120619;

        public static int ippm_network_menu_network_ethernet_sub_title_05 = 0x7f12061a;

        public static int ippm_network_menu_network_ethernet_sub_title_06 = 0x7f12061b;

        public static int ippm_network_menu_network_ethernet_sub_title_07 = 0x7f12061c;

        public static int ippm_network_menu_network_gprs_fail = 0x7f12061d;

        public static int ippm_network_menu_network_gprs_network_selection = 0x7f12061e;

        public static int ippm_network_menu_network_gprs_network_selection_enable = 0x7f12061f;

        public static int ippm_network_menu_network_gprs_network_selection_error = 0x7f120620;

        public static int ippm_network_menu_network_gprs_operator_get_fail = 0x7f120621;

        public static int ippm_network_menu_network_gprs_turned_off_fail = 0x7f120622;

        public static int ippm_network_menu_network_gprs_turned_off_success = 0x7f120623;

        public static int ippm_network_menu_network_gprs_turned_on_fail = 0x7f120624;

        public static int ippm_network_menu_network_gprs_turned_on_success = 0x7f120625;

        public static int ippm_network_menu_network_gprs_turning_off = 0x7f120626;

        public static int ippm_network_menu_network_gprs_turning_on = 0x7f120627;

        public static int ippm_network_menu_network_selection_connected = 0x7f120628;

        public static int ippm_network_menu_network_selection_label = 0x7f120629;

        public static int ippm_network_menu_network_selection_label_empty = 0x7f12062a;

        public static int ippm_network_menu_network_selection_label_manual = 0x7f12062b;

        public static int ippm_network_menu_network_selection_label_no_network = 0x7f12062c;

        public static int ippm_network_menu_network_selection_loading = 0x7f12062d;

        public static int ippm_network_menu_network_selection_reboot = 0x7f12062e;

        public static int ippm_network_menu_network_selection_sub_title = 0x7f12062f;

        public static int ippm_network_menu_network_status_off = 0x7f120630;

        public static int ippm_network_menu_network_status_on = 0x7f120631;

        public static int ippm_network_menu_network_usb_gadget_ethernet_rndis = 0x7f120632;

        public static int ippm_network_menu_network_usb_gadget_explanation = 0x7f120633;

        public static int ippm_network_menu_network_usb_gadget_rebooting = 0x7f120634;

        public static int ippm_network_menu_network_wifi_add = 0x7f120635;

        public static int ippm_network_menu_network_wifi_available = 0x7f120636;

        public static int ippm_network_menu_network_wifi_connect_now = 0x7f120637;

        public static int ippm_network_menu_network_wifi_connect_sub_title_01 = 0x7f120638;

        public static int ippm_network_menu_network_wifi_connect_sub_title_02 = 0x7f120639;

        public static int ippm_network_menu_network_wifi_connection_error_max_networks = 0x7f12063a;

        public static int ippm_network_menu_network_wifi_forget_confirm = 0x7f12063b;

        public static int ippm_network_menu_network_wifi_forget_confirm_withname = 0x7f12063c;

        public static int ippm_network_menu_network_wifi_forget_profile = 0x7f12063d;

        public static int ippm_network_menu_network_wifi_invalidpsk = 0x7f12063e;

        public static int ippm_network_menu_network_wifi_invalidssid = 0x7f12063f;

        public static int ippm_network_menu_network_wifi_ipsettings = 0x7f120640;

        public static int ippm_network_menu_network_wifi_label_added = 0x7f120641;

        public static int ippm_network_menu_network_wifi_label_added_locally = 0x7f120642;

        public static int ippm_network_menu_network_wifi_label_added_remotely = 0x7f120643;

        public static int ippm_network_menu_network_wifi_label_band = 0x7f120644;

        public static int ippm_network_menu_network_wifi_label_bssid = 0x7f120645;

        public static int ippm_network_menu_network_wifi_label_encryption = 0x7f120646;

        public static int ippm_network_menu_network_wifi_label_frequency = 0x7f120647;

        public static int ippm_network_menu_network_wifi_label_group_cipher_type = 0x7f120648;

        public static int ippm_network_menu_network_wifi_label_keymanagement = 0x7f120649;

        public static int ippm_network_menu_network_wifi_label_pairwise_cipher_type = 0x7f12064a;

        public static int ippm_network_menu_network_wifi_label_protocol = 0x7f12064b;

        public static int ippm_network_menu_network_wifi_label_signal = 0x7f12064c;

        public static int ippm_network_menu_network_wifi_label_ssid = 0x7f12064d;

        public static int ippm_network_menu_network_wifi_off_empty_state_sub_title = 0x7f12064e;

        public static int ippm_network_menu_network_wifi_off_empty_state_title = 0x7f12064f;

        public static int ippm_network_menu_network_wifi_on_empty_state_sub_title = 0x7f120650;

        public static int ippm_network_menu_network_wifi_on_empty_state_title = 0x7f120651;

        public static int ippm_network_menu_network_wifi_saved_networks = 0x7f120652;

        public static int ippm_network_menu_network_wifi_scanning = 0x7f120653;

        public static int ippm_network_menu_network_wifi_scanresults_backoffice = 0x7f120654;

        public static int ippm_network_menu_network_wifi_scanresults_connecting = 0x7f120655;

        public static int ippm_network_menu_network_wifi_scanresults_connecting_failed = 0x7f120656;

        public static int ippm_network_menu_network_wifi_scanresults_connecting_incorrect_credentials = 0x7f120657;

        public static int ippm_network_menu_network_wifi_scanresults_connecting_incorrect_name_password = 0x7f120658;

        public static int ippm_network_menu_network_wifi_scanresults_connecting_incorrect_password = 0x7f120659;

        public static int ippm_network_menu_network_wifi_scanresults_connecting_timeout = 0x7f12065a;

        public static int ippm_network_menu_network_wifi_scanresults_none = 0x7f12065b;

        public static int ippm_network_menu_network_wifi_scanresults_title = 0x7f12065c;

        public static int ippm_network_menu_network_wifi_scanresults_unsupported = 0x7f12065d;

        public static int ippm_network_menu_network_wifi_sub_title_01 = 0x7f12065e;

        public static int ippm_network_menu_network_wifi_turned_off_fail = 0x7f12065f;

        public static int ippm_network_menu_network_wifi_turned_off_success = 0x7f120660;

        public static int ippm_network_menu_network_wifi_turned_on_fail = 0x7f120661;

        public static int ippm_network_menu_network_wifi_turned_on_success = 0x7f120662;

        public static int ippm_network_menu_network_wifi_turning_off = 0x7f120663;

        public static int ippm_network_menu_network_wifi_turning_on = 0x7f120664;

        public static int ippm_network_menu_title = 0x7f120665;

        public static int ippm_nexo_input_digit_confirm_instructions = 0x7f120666;

        public static int ippm_nexo_input_digit_enter_rating = 0x7f120667;

        public static int ippm_nexo_input_instruction_skip_input = 0x7f120668;
    }
}
