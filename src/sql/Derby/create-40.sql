-- Schema version 40, Derby. SchemaUtils.createSchema runs this file through DatabaseUtils.runScript,
-- which ends a statement at a line ending in a semicolon and skips lines starting with "--".
-- Tables and columns follow the Hibernate mappings of the domain entities (biz.brarorex.pcng.domain
-- and domain.notification), with property names written in lower case with underscores
-- (createdBy -> created_by), the names that the plain JDBC code uses as well.
-- No rows are inserted here: DBInit requires tbl_config and tbl_sequences to be empty after this
-- script, then inserts the schema version and install date into tbl_config and one tbl_sequences
-- row (next hi value 1000) per table that takes its ids from a table generator.

create table tbl_account (
    account_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    account_type varchar(10) not null,
    balance double not null,
    comments varchar(20) not null,
    deleted char(1) not null,
    deleted_date timestamp,
    disabled char(1) not null,
    disabled_until timestamp,
    invoicing varchar(20),
    notes varchar(2000),
    overdraft double not null,
    account_name varchar(255) not null,
    account_name_lower varchar(255) not null,
    pin varchar(50),
    restricted char(1) not null,
    sub_name varchar(255),
    sub_name_lower varchar(255),
    sub_pin varchar(50),
    use_global_overdraft char(1) not null,
    parent_id bigint,
    constraint pk_account primary key (account_id)
);

create table tbl_account_attribute (
    account_id bigint not null,
    modified_ticks bigint not null,
    propagate char(1) not null,
    attrib_value varchar(255),
    attrib_name varchar(255) not null,
    constraint pk_account_attribute primary key (account_id, attrib_name)
);

create table tbl_account_group (
    account_group_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    account_id bigint not null,
    group_id bigint not null,
    constraint pk_account_group primary key (account_group_id)
);

create table tbl_account_transaction (
    account_transaction_id bigint not null,
    amount double not null,
    balance double not null,
    txn_comment varchar(255),
    is_credit char(1) not null,
    transacted_by varchar(255),
    transaction_date timestamp not null,
    transaction_type varchar(20) not null,
    usage_log_type varchar(20),
    usage_log_id bigint,
    account_id bigint not null,
    ext_device_id bigint,
    constraint pk_account_transaction primary key (account_transaction_id)
);

create table tbl_application_log (
    application_log_id bigint not null,
    log_date timestamp not null,
    log_level varchar(20) not null,
    message varchar(2000) not null,
    server_name varchar(255),
    constraint pk_application_log primary key (application_log_id)
);

create table tbl_application_property (
    property_name varchar(255) not null,
    property_value varchar(255),
    constraint pk_application_property primary key (property_name)
);

create table tbl_audit_log (
    audit_log_id bigint not null,
    action varchar(20) not null,
    entity_id bigint not null,
    entity_name varchar(255) not null,
    entity_type varchar(255) not null,
    modified_by_id bigint not null,
    modified_by_name varchar(255) not null,
    modified_date timestamp not null,
    modified_value varchar(1000),
    previous_value varchar(1000),
    property_name varchar(255) not null,
    constraint pk_audit_log primary key (audit_log_id)
);

create table tbl_config (
    property_name varchar(100) not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    propagate char(1) not null,
    property_value varchar(1000),
    constraint pk_config primary key (property_name)
);

create table tbl_group (
    group_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    allow_accum char(1) not null,
    group_name varchar(255) not null,
    initial_credit double not null,
    initial_settings_enabled char(1) not null,
    initially_restricted char(1) not null,
    max_accum_balance double not null,
    reset_statistics char(1) not null,
    schedule_amount double not null,
    schedule_period varchar(10) not null,
    constraint pk_group primary key (group_id),
    constraint uk_group_group_name unique (group_name)
);

create table tbl_group_attribute (
    group_id bigint not null,
    modified_ticks bigint not null,
    propagate char(1) not null,
    attrib_value varchar(255),
    attrib_name varchar(255) not null,
    constraint pk_group_attribute primary key (group_id, attrib_name)
);

create table tbl_job_log_journal (
    log_id bigint not null,
    method_name varchar(128) not null,
    constraint pk_job_log_journal primary key (log_id)
);

create table tbl_job_log_journal_payload (
    log_id bigint not null,
    payload varchar(4000),
    segment integer not null,
    constraint pk_job_log_journal_payload primary key (log_id, segment)
);

create table tbl_net_usage_log (
    net_usage_log_id bigint not null,
    usage_cost double not null,
    usage_date timestamp,
    usage_day timestamp,
    cached_megabytes_received double not null,
    hours_used double not null,
    megabytes_received double not null,
    megabytes_sent double not null,
    used_by_user_id bigint not null,
    constraint pk_net_usage_log primary key (net_usage_log_id)
);

create table tbl_notification_settings (
    type_name varchar(31) not null,
    id bigint not null,
    enabled char(1),
    message_template varchar(255),
    threshold integer,
    max_age_days integer,
    only_send_if_new char(1),
    schedule_type varchar(255),
    constraint pk_notification_settings primary key (id)
);

create table tbl_notification_subscriber (
    subscription_id bigint not null,
    email varchar(255)
);

create table tbl_notification_subscription (
    id bigint not null,
    printer_group_id bigint,
    notification_settings_id bigint not null,
    constraint pk_notification_subscription primary key (id)
);

create table tbl_print_hardware_check (
    print_hardware_check_id bigint not null,
    adjustment_applied_by varchar(255),
    adjustment_applied_date timestamp,
    check_color_pages integer not null,
    check_cost double not null,
    check_date timestamp not null,
    check_message varchar(255),
    check_method varchar(20) not null,
    check_total_pages integer not null,
    orig_color_pages integer not null,
    orig_color_pages_estimated char(1) not null,
    orig_cost double not null,
    orig_total_pages integer not null,
    status varchar(6) not null,
    constraint pk_print_hardware_check primary key (print_hardware_check_id)
);

create table tbl_printer (
    printer_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    charge_type varchar(20) not null,
    color_detection_mode varchar(20) not null,
    custom1 varchar(50),
    custom2 varchar(50),
    custom3 varchar(50),
    custom4 varchar(50),
    custom5 varchar(50),
    custom6 varchar(50),
    default_cost double not null,
    deleted char(1) not null,
    deleted_date timestamp,
    device_type varchar(20) not null,
    disabled char(1) not null,
    disabled_until timestamp,
    display_name varchar(510) not null,
    ext_device_function varchar(30),
    gcp_enabled char(1) not null,
    gcp_printer_id varchar(255),
    last_usage_date timestamp,
    location varchar(255),
    notes varchar(2000),
    physical_printer_id varchar(100),
    reset_by varchar(50),
    reset_date timestamp,
    total_jobs integer not null,
    total_pages integer not null,
    total_sheets integer not null,
    printer_name varchar(255) not null,
    printer_type varchar(200),
    serial_number varchar(100),
    server_name varchar(255),
    server_uuid varchar(255),
    web_print_enabled char(1) not null,
    parent_id bigint,
    constraint pk_printer primary key (printer_id)
);

create table tbl_printer_attribute (
    printer_id bigint not null,
    modified_ticks bigint not null,
    propagate char(1) not null,
    attrib_value varchar(1000),
    attrib_name varchar(255) not null,
    constraint pk_printer_attribute primary key (printer_id, attrib_name)
);

create table tbl_printer_group (
    printer_group_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    display_name varchar(255) not null,
    group_name varchar(255) not null,
    constraint pk_printer_group primary key (printer_group_id),
    constraint uk_printer_group_display_name unique (display_name),
    constraint uk_printer_group_group_name unique (group_name)
);

create table tbl_printer_printer_group (
    printer_id bigint not null,
    printer_group_id bigint not null,
    constraint pk_printer_printer_group primary key (printer_id, printer_group_id)
);

create table tbl_printer_usage_log (
    printer_usage_log_id bigint not null,
    usage_cost double not null,
    usage_date timestamp,
    usage_day timestamp,
    archive_path varchar(30),
    cancelled char(1) not null,
    client_machine varchar(255),
    color_pages_estimated char(1) not null,
    job_comment varchar(255),
    copies integer not null,
    denied_reason varchar(30),
    document_name varchar(255),
    document_size_kb integer not null,
    duplex char(1) not null,
    duplex_pages integer not null,
    gray_scale char(1) not null,
    hardware_check_status varchar(6) not null,
    invoiced char(1) not null,
    job_id varchar(255),
    job_type varchar(10),
    job_uid varchar(40),
    offline_usage char(1) not null,
    original_usage_cost double not null,
    paper_height_mm integer not null,
    paper_size varchar(20) not null,
    paper_width_mm integer not null,
    printed char(1) not null,
    printer_language varchar(50),
    protocol varchar(20),
    refund_status varchar(6) not null,
    refunded char(1) not null,
    replayed char(1) not null,
    signature varchar(50),
    total_color_pages integer not null,
    total_pages integer not null,
    total_sheets integer not null,
    usage_allowed char(1) not null,
    assoc_with_account_id bigint not null,
    charged_to_account_id bigint not null,
    hardware_check_id bigint,
    original_printer_id bigint,
    print_queue_id bigint,
    printer_id bigint not null,
    refund_request_id bigint,
    scan_action_id bigint,
    used_by_user_id bigint not null,
    constraint pk_printer_usage_log primary key (printer_usage_log_id)
);

create table tbl_refund_request (
    refund_request_id bigint not null,
    refunded_amount double not null,
    request_amount double not null,
    request_date timestamp not null,
    request_reason varchar(1000),
    response_date timestamp,
    response_reason varchar(1000),
    response_username varchar(255),
    status varchar(6) not null,
    request_user_id bigint,
    constraint pk_refund_request primary key (refund_request_id)
);

create table tbl_scan_action (
    scan_action_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    deleted char(1) not null,
    deleted_date timestamp,
    label varchar(255) not null,
    target varchar(1000) not null,
    action_type varchar(20) not null,
    constraint pk_scan_action primary key (scan_action_id)
);

create table tbl_scan_action_attribute (
    scan_action_id bigint not null,
    modified_ticks bigint not null,
    propagate char(1) not null,
    attrib_value varchar(1000),
    attrib_name varchar(255) not null,
    constraint pk_scan_action_attribute primary key (scan_action_id, attrib_name)
);

create table tbl_scan_action_group (
    scan_action_group_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    group_id bigint not null,
    scan_action_id bigint not null,
    constraint pk_scan_action_group primary key (scan_action_group_id)
);

create table tbl_scan_action_user (
    scan_action_user_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    scan_action_id bigint not null,
    user_id bigint not null,
    constraint pk_scan_action_user primary key (scan_action_user_id)
);

create table tbl_scheduled_report (
    scheduled_report_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    append_datestamp char(1) not null,
    centralized char(1) not null,
    custom_report_identifier varchar(200),
    delivery_method varchar(50) not null,
    export_type varchar(30) not null,
    file_name varchar(100),
    locale varchar(16),
    data_params varchar(2000),
    recipients varchar(1000),
    report_identifier varchar(200) not null,
    schedule_period varchar(30) not null,
    title varchar(100),
    constraint pk_scheduled_report primary key (scheduled_report_id)
);

create table tbl_sequences (
    sequence_name varchar(255) not null,
    sequence_next_hi_value bigint,
    constraint pk_sequences primary key (sequence_name)
);

create table tbl_server (
    server_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    build_id varchar(20) not null,
    deleted char(1) not null,
    deleted_date timestamp,
    display_name varchar(255) not null,
    enabled char(1) not null,
    location varchar(200),
    major_version integer not null,
    minor_version integer not null,
    network_address varchar(255),
    notes varchar(2000),
    patch_version integer,
    sync_ticks bigint not null,
    server_name varchar(255) not null,
    server_state varchar(20) not null,
    server_type varchar(10) not null,
    uuid varchar(255) not null,
    constraint pk_server primary key (server_id)
);

create table tbl_sso (
    sso_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    deleted char(1) not null,
    deleted_date timestamp,
    enabled char(1) not null,
    label varchar(255),
    name varchar(255) not null,
    ordinal bigint not null,
    type varchar(10) not null,
    constraint pk_sso primary key (sso_id)
);

create table tbl_sso_attribute (
    sso_id bigint not null,
    modified_ticks bigint not null,
    propagate char(1) not null,
    attrib_value varchar(255),
    attrib_name varchar(255) not null,
    constraint pk_sso_attribute primary key (sso_id, attrib_name)
);

create table tbl_subscription_alias (
    alias_id varchar(255) not null,
    alias_value varchar(255),
    constraint pk_subscription_alias primary key (alias_id)
);

create table tbl_topup_card (
    topup_card_id bigint not null,
    batch_id varchar(255) not null,
    card_number varchar(255) not null,
    date_loaded timestamp not null,
    date_used timestamp,
    expiry_date timestamp not null,
    value double not null,
    used_by_user_id bigint,
    constraint pk_topup_card primary key (topup_card_id)
);

create table tbl_user (
    user_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    card_number varchar(100),
    card_number2 varchar(100),
    deleted char(1) not null,
    deleted_date timestamp,
    department varchar(200),
    disabled_net char(1) not null,
    disabled_net_until timestamp,
    disabled_printing char(1) not null,
    disabled_printing_until timestamp,
    email varchar(255),
    external_user_name varchar(255) not null,
    full_name varchar(255),
    home_directory varchar(255),
    internal char(1) not null,
    last_user_activity timestamp,
    net_reset_by varchar(255),
    net_reset_date timestamp,
    net_total_megabytes double not null,
    net_total_time_hours double not null,
    notes varchar(2000),
    office varchar(200),
    primary_user_source_type varchar(30),
    reset_by varchar(50),
    reset_date timestamp,
    total_jobs integer not null,
    total_pages integer not null,
    total_sheets integer not null,
    secondary_external_user_name varchar(255),
    secondary_user_name varchar(255),
    secondary_user_source_type varchar(30),
    user_name varchar(255) not null,
    constraint pk_user primary key (user_id)
);

create table tbl_user_account (
    user_account_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    account_id bigint not null,
    user_id bigint not null,
    constraint pk_user_account primary key (user_account_id)
);

create table tbl_user_attribute (
    attrib_name varchar(255) not null,
    modified_ticks bigint not null,
    propagate char(1) not null,
    attrib_value varchar(1000),
    user_id bigint not null,
    constraint pk_user_attribute primary key (attrib_name, user_id)
);

create table tbl_user_email_address (
    user_email_address_id bigint not null,
    email_address varchar(255) not null,
    email_status varchar(30) not null,
    verification_code varchar(20),
    verification_sent_time timestamp,
    user_id bigint not null,
    constraint pk_user_email_address primary key (user_email_address_id)
);

create table tbl_user_field_history (
    user_field_history_id bigint not null,
    end_date timestamp not null,
    field_type varchar(20) not null,
    field_value varchar(200),
    start_date timestamp not null,
    user_id bigint not null,
    constraint pk_user_field_history primary key (user_field_history_id)
);

create table tbl_user_group (
    user_group_id bigint not null,
    created_by varchar(255),
    created_date timestamp,
    modified_by varchar(255),
    modified_date timestamp,
    modified_ticks bigint not null,
    group_id bigint not null,
    user_id bigint not null,
    constraint pk_user_group primary key (user_group_id)
);

create table tbl_web_cashier_item (
    web_cashier_item_id bigint not null,
    item_cost double not null,
    item_name varchar(255) not null,
    constraint pk_web_cashier_item primary key (web_cashier_item_id),
    constraint uk_web_cashier_item_item_name unique (item_name)
);

create table tbl_web_cashier_order (
    web_cashier_order_id bigint not null,
    wc_comment varchar(255),
    payment_type varchar(50),
    receipt_num varchar(255) not null,
    transacted_by varchar(255) not null,
    total_cost double not null,
    usage_date timestamp not null,
    usage_day timestamp not null,
    assoc_with_account_id bigint not null,
    used_by_user_id bigint not null,
    constraint pk_web_cashier_order primary key (web_cashier_order_id),
    constraint uk_web_cashier_order_receipt_num unique (receipt_num)
);

create table tbl_web_cashier_order_detail (
    web_cashier_order_detail_id bigint not null,
    item_cost double not null,
    item_index integer not null,
    item_name varchar(255) not null,
    item_quantity integer not null,
    sub_total double not null,
    web_cashier_order_id bigint not null,
    constraint pk_web_cashier_order_detail primary key (web_cashier_order_detail_id)
);

-- indexes
create index ix_account_name_type on tbl_account (account_type, account_name_lower, sub_name_lower);
create index ix_account_parent_account on tbl_account (parent_id);
create index ix_account_pin on tbl_account (pin);
create index ix_account_modified on tbl_account (modified_ticks);
create index ix_account_attribute_name on tbl_account_attribute (attrib_name);
-- declared by @Table on the @Embeddable attribute class (Hibernate does not read it there)
create index ix_account_attribute_modified on tbl_account_attribute (modified_ticks, propagate);
create index ix_account_group_account on tbl_account_group (account_id);
create index ix_account_group_group on tbl_account_group (group_id);
create index ix_account_group_modified on tbl_account_group (modified_ticks);
create index ix_account_transaction_account on tbl_account_transaction (account_id);
create index ix_account_transaction_usage on tbl_account_transaction (usage_log_id, usage_log_type);
create index ix_account_ext_device on tbl_account_transaction (ext_device_id);
create index ix_application_log_date on tbl_application_log (log_date);
create index ix_application_log_level on tbl_application_log (log_level);
create index ix_audit_log_action on tbl_audit_log (action);
create index ix_audit_log_date on tbl_audit_log (modified_date);
create index ix_config_modified on tbl_config (modified_ticks, propagate);
create index ix_group_name on tbl_group (group_name);
create index ix_group_modified on tbl_group (modified_ticks);
create index ix_group_attribute_name on tbl_group_attribute (attrib_name);
-- declared by @Table on the @Embeddable attribute class (Hibernate does not read it there)
create index ix_group_attribute_modified on tbl_group_attribute (modified_ticks, propagate);
create index ix_method_name on tbl_job_log_journal (method_name);
create index ix_job_log_journal_payload_segment on tbl_job_log_journal_payload (segment);
create index ix_net_usage_log_date on tbl_net_usage_log (usage_date);
create index ix_net_usage_log_day on tbl_net_usage_log (usage_day);
create index ix_net_usage_log_user on tbl_net_usage_log (used_by_user_id);
create index ix_printer_server_printer on tbl_printer (server_name, printer_name);
create index ix_printer_physical_id on tbl_printer (physical_printer_id);
create index ix_printer_modified on tbl_printer (modified_ticks);
-- declared in Printer's @Table, but its columns are those of tbl_printer_attribute
create index ix_printer_attribute_modified on tbl_printer_attribute (modified_ticks, propagate);
create index ix_printer_attribute_name on tbl_printer_attribute (attrib_name);
create index ix_printer_group_name on tbl_printer_group (group_name);
create index ix_printer_group_modified on tbl_printer_group (modified_ticks);
create index ix_printer_usage_log_date on tbl_printer_usage_log (usage_date);
create index ix_printer_usage_log_user on tbl_printer_usage_log (used_by_user_id);
create index ix_printer_usage_log_account on tbl_printer_usage_log (charged_to_account_id);
create index ix_printer_usage_log_printer on tbl_printer_usage_log (printer_id);
create index ix_printer_usage_log_job_id on tbl_printer_usage_log (job_id);
create index ix_printer_usage_log_assoc_account on tbl_printer_usage_log (assoc_with_account_id);
create index ix_printer_usage_log_ref_req on tbl_printer_usage_log (refund_request_id);
create index ix_print_hw_check_status on tbl_printer_usage_log (hardware_check_status);
create index ix_printer_usage_log_hw_check on tbl_printer_usage_log (hardware_check_id);
create index ix_printer_usage_log_job_uid on tbl_printer_usage_log (job_uid);
create index ix_refund_request_date on tbl_refund_request (request_date);
create index ix_refund_request_status on tbl_refund_request (status);
create index ix_refund_request_user on tbl_refund_request (request_user_id);
create index ix_scan_action_modified on tbl_scan_action (modified_ticks);
create index ix_scan_action_attribute_name on tbl_scan_action_attribute (attrib_name);
-- declared by @Table on the @Embeddable attribute class (Hibernate does not read it there)
create index ix_scan_action_attribute_modified on tbl_scan_action_attribute (modified_ticks, propagate);
create index ix_scan_action_group_group on tbl_scan_action_group (group_id);
create index ix_scan_action_group_scan_action on tbl_scan_action_group (scan_action_id);
create index ix_scan_action_group_modified on tbl_scan_action_group (modified_ticks);
create index ix_scan_action_user_modified on tbl_scan_action_user (modified_ticks);
create index ix_scan_action_user_scan_action on tbl_scan_action_user (scan_action_id);
create index ix_scan_action_user_user on tbl_scan_action_user (user_id);
create index ix_scheduled_report_modified on tbl_scheduled_report (modified_ticks);
create index ix_server_modified on tbl_server (modified_ticks);
create index ix_sso_attribute_name on tbl_sso_attribute (attrib_name);
create index ix_topup_card_batch_id on tbl_topup_card (batch_id);
create index ix_topup_card_number on tbl_topup_card (card_number);
create index ix_topup_card_user on tbl_topup_card (used_by_user_id);
create index ix_user_user_name on tbl_user (user_name);
create index ix_user_email on tbl_user (email);
create index ix_user_card_number on tbl_user (card_number);
create index ix_user_card_number2 on tbl_user (card_number2);
create index ix_user_secondary_user_name on tbl_user (secondary_user_name);
create index ix_user_modified on tbl_user (modified_ticks);
create index ix_user_account_modified on tbl_user_account (modified_ticks);
create index ix_user_account_user on tbl_user_account (user_id);
create index ix_user_account_account on tbl_user_account (account_id);
create index ix_user_attribute_modified on tbl_user_attribute (modified_ticks, propagate);
create index ix_user_email_address on tbl_user_email_address (email_address);
create index ix_email_verification_code on tbl_user_email_address (verification_code);
create index ix_user_field_history on tbl_user_field_history (user_id, field_type, field_value, start_date);
create index ix_user_group_group on tbl_user_group (group_id);
create index ix_user_group_user on tbl_user_group (user_id);
create index ix_user_group_modified on tbl_user_group (modified_ticks);
create index ix_web_cashier_order_receipt_num on tbl_web_cashier_order (receipt_num);
create index ix_web_cashier_order_date on tbl_web_cashier_order (usage_date);
create index ix_web_cashier_order_user on tbl_web_cashier_order (used_by_user_id);
create index ix_web_cashier_order_assoc_account on tbl_web_cashier_order (assoc_with_account_id);
create index ix_web_cashier_order_id on tbl_web_cashier_order_detail (web_cashier_order_id);
create index ix_item_index on tbl_web_cashier_order_detail (item_index);

-- foreign keys
alter table tbl_account add constraint fk_account_parent_account foreign key (parent_id) references tbl_account (account_id);
alter table tbl_account_attribute add constraint fk_account_attribute foreign key (account_id) references tbl_account (account_id);
alter table tbl_account_group add constraint fk_account_group_account foreign key (account_id) references tbl_account (account_id);
alter table tbl_account_group add constraint fk_account_group_group foreign key (group_id) references tbl_group (group_id);
alter table tbl_account_transaction add constraint fk_account_transaction_account foreign key (account_id) references tbl_account (account_id);
alter table tbl_account_transaction add constraint fk_account_ext_device foreign key (ext_device_id) references tbl_printer (printer_id);
alter table tbl_group_attribute add constraint fk_group_attribute foreign key (group_id) references tbl_group (group_id);
alter table tbl_job_log_journal_payload add constraint fk_job_log_journal_payload foreign key (log_id) references tbl_job_log_journal (log_id);
alter table tbl_net_usage_log add constraint fk_net_usage_log_user foreign key (used_by_user_id) references tbl_user (user_id);
alter table tbl_notification_subscriber add constraint fk_notification_subscriber foreign key (subscription_id) references tbl_notification_subscription (id);
alter table tbl_notification_subscription add constraint fk_notification_subscription_group foreign key (printer_group_id) references tbl_printer_group (printer_group_id);
alter table tbl_notification_subscription add constraint fk_notification_subscription_settings foreign key (notification_settings_id) references tbl_notification_settings (id);
alter table tbl_printer add constraint fk_printer_parent_printer foreign key (parent_id) references tbl_printer (printer_id);
alter table tbl_printer_attribute add constraint fk_printer_attribute foreign key (printer_id) references tbl_printer (printer_id);
alter table tbl_printer_printer_group add constraint fk_printer_printer_group_grp foreign key (printer_group_id) references tbl_printer_group (printer_group_id);
alter table tbl_printer_printer_group add constraint fk_printer_printer_group_prnt foreign key (printer_id) references tbl_printer (printer_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_assoc_account foreign key (assoc_with_account_id) references tbl_account (account_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_account foreign key (charged_to_account_id) references tbl_account (account_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_hw_check foreign key (hardware_check_id) references tbl_print_hardware_check (print_hardware_check_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_ornl_pri foreign key (original_printer_id) references tbl_printer (printer_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_print_queue foreign key (print_queue_id) references tbl_printer (printer_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_printer foreign key (printer_id) references tbl_printer (printer_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_ref_req foreign key (refund_request_id) references tbl_refund_request (refund_request_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_scan_action foreign key (scan_action_id) references tbl_scan_action (scan_action_id);
alter table tbl_printer_usage_log add constraint fk_printer_usage_log_user foreign key (used_by_user_id) references tbl_user (user_id);
alter table tbl_refund_request add constraint fk_refund_request_user foreign key (request_user_id) references tbl_user (user_id);
alter table tbl_scan_action_attribute add constraint fk_scan_action_attribute foreign key (scan_action_id) references tbl_scan_action (scan_action_id);
alter table tbl_scan_action_group add constraint fk_scan_action_group_group foreign key (group_id) references tbl_group (group_id);
alter table tbl_scan_action_group add constraint fk_scan_action_group_scan_action foreign key (scan_action_id) references tbl_scan_action (scan_action_id);
alter table tbl_scan_action_user add constraint fk_scan_action_user_scan_action foreign key (scan_action_id) references tbl_scan_action (scan_action_id);
alter table tbl_scan_action_user add constraint fk_scan_action_user_user foreign key (user_id) references tbl_user (user_id);
alter table tbl_sso_attribute add constraint fk_tbl_sso_attribute foreign key (sso_id) references tbl_sso (sso_id);
alter table tbl_topup_card add constraint fk_topup_card_user foreign key (used_by_user_id) references tbl_user (user_id);
alter table tbl_user_account add constraint fk_user_account_account foreign key (account_id) references tbl_account (account_id);
alter table tbl_user_account add constraint fk_user_account_user foreign key (user_id) references tbl_user (user_id);
alter table tbl_user_attribute add constraint fk_user_id foreign key (user_id) references tbl_user (user_id);
-- mapped as fk_user_id, a name tbl_user_attribute already uses (constraint names are unique per schema)
alter table tbl_user_email_address add constraint fk_user_email_address_user foreign key (user_id) references tbl_user (user_id);
alter table tbl_user_field_history add constraint fk_user_field_history_user foreign key (user_id) references tbl_user (user_id);
alter table tbl_user_group add constraint fk_user_group_group foreign key (group_id) references tbl_group (group_id);
alter table tbl_user_group add constraint fk_user_group_user foreign key (user_id) references tbl_user (user_id);
alter table tbl_web_cashier_order add constraint fk_web_cashier_order_assoc_account foreign key (assoc_with_account_id) references tbl_account (account_id);
alter table tbl_web_cashier_order add constraint fk_web_cashier_order_user foreign key (used_by_user_id) references tbl_user (user_id);
alter table tbl_web_cashier_order_detail add constraint fk_web_cashier_order foreign key (web_cashier_order_id) references tbl_web_cashier_order (web_cashier_order_id);
