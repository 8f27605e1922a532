/*
 * Turns the server's fixed Russian error phrases and short error codes into string resources, so
 * the user sees them in the app's language. Phrases go through one fixed lookup table keyed by
 * exact wording, and codes go through a separate `when` over known codes. Both paths end in
 * `Context.getString`, wrapped in `runCatching` so a failed resource lookup never throws to the
 * caller. The phrase path gives back the original text when it cannot translate, while the code
 * path gives `null`. Nothing here changes after creation, so calls can happen in any order.
 */
package org.lorvavex.app.design

import android.content.Context
import org.lorvavex.app.R

/**
 * Перевод готовых фраз сервера на язык приложения.
 *
 * Сервер шлёт русские сообщения об ошибках. Здесь — его фраза → ключ перевода.
 * Если фразы нет в таблице, она показывается как пришла.
 */
object ServerText {

    /**
     * Exact server phrase mapped to the resource id of its translation; a lookup matches only when
     * the trimmed incoming text equals a key character for character, including case, dashes,
     * commas and final periods. For example, the two rate-limit phrases that differ only by the
     * word "чуть" are separate keys, and a server phrase with one changed letter is not found and
     * is shown raw. Several keys may point at the same resource, and some resources here are also
     * reached from `codeRes`. If the same key were written twice, `mapOf` keeps the later pair.
     */
    private val table: Map<String, Int> = mapOf(
        "ID пользователя обязателен" to R.string.srv_user_id_required,
        "Ссылками канала распоряжается только администратор" to R.string.srv_channel_links_admins_only,
        "Менять канал может только администратор" to R.string.srv_channel_edit_admins_only,
        "Название канала — от 1 до 100 знаков" to R.string.srv_channel_title_length,
        "Картинку канала может менять только администратор" to R.string.srv_channel_picture_admins_only,
        "В канале должен остаться хотя бы один администратор" to R.string.srv_channel_needs_admin,
        "Не удалось подписаться на канал" to R.string.srv_channel_subscribe_failed,
        "Владельца канала нельзя снять или убрать" to R.string.srv_channel_owner_protected,
        "Канал недоступен" to R.string.srv_channel_unavailable,
        "Канал скрыт модерацией — ссылки сейчас не работают" to R.string.invcode_links_frozen,
        "В этот канал подписываются по заявке. Обновите Falcon Black, чтобы подать её." to R.string.joinreq_code_required_channel,
        "В эту группу вступают по заявке. Обновите Falcon Black, чтобы подать её." to R.string.joinreq_code_required_group,
        "Слишком много заявок. Попробуйте через час" to R.string.joinreq_code_rate,
        "Слишком много ваших заявок ждут ответа. Попробуйте позже" to R.string.joinreq_code_too_many,
        "Сейчас заявок слишком много — попробуйте позже" to R.string.joinreq_code_full,
        "Заявку отклонили. Подать снова можно через сутки" to R.string.joinreq_code_declined,
        "Заявку уже рассмотрели или отменили" to R.string.joinreq_code_gone,
        "На публичный канал подписываются без заявок" to R.string.joinreq_code_public,
        "У ссылки с заявками нет предела числа людей" to R.string.joinreq_code_requests_limit,
        "Заявки на вступление сейчас недоступны" to R.string.joinreq_code_disabled,
        "Запрет копирования сейчас недоступен" to R.string.protect_code_disabled,
        "В этом канале запрещено пересылать и сохранять записи" to R.string.protect_code_content_protected_channel,
        "В этой группе запрещено пересылать и сохранять сообщения" to R.string.protect_code_content_protected_group,
        "Это сообщение нельзя пересылать и сохранять" to R.string.protect_code_content_protected_message,
        "Обложкой может быть только стикер из этого набора" to R.string.srv_pack_cover_invalid,
        "Добавьте в набор хотя бы один стикер" to R.string.srv_pack_empty,
        "Набор скрыт модерацией — опубликовать его сейчас нельзя" to R.string.srv_pack_moderated,
        "Порядок устарел — обновите набор и попробуйте снова" to R.string.srv_pack_order_mismatch,
        "Правка наборов сейчас недоступна" to R.string.srv_stickers_edit_disabled,
        "Реакцией может быть только один эмодзи" to R.string.srv_reaction_invalid,
        "Username и пароль обязательны" to R.string.srv_login_password_required,
        "Username: 3-20 символов, только латиница, цифры, _" to R.string.srv_username_rules,
        "Био должно быть не длиннее 500 символов" to R.string.srv_bio_too_long,
        "В группе должен остаться хотя бы один начальник" to R.string.srv_group_needs_admin,
        "В личной переписке прятаться не от кого" to R.string.srv_nothing_to_hide_personal,
        "В наборе больше не помещается" to R.string.srv_pack_full,
        "В списке уже слишком много пунктов" to R.string.srv_list_too_long,
        "В списке участников есть пустая запись" to R.string.srv_empty_member,
        "Время прочтения — только в личной переписке" to R.string.srv_read_time_personal_only,
        "Вы не в этой группе" to R.string.srv_not_in_group,
        "Выберите, кому показать историю" to R.string.srv_story_audience_required,
        "Гифка не найдена" to R.string.srv_gif_not_found,
        "Двухфакторка не включена" to R.string.srv_2fa_off,
        "Дружба не найдена" to R.string.srv_friendship_not_found,
        "Жалоба не найдена" to R.string.srv_report_not_found,
        "Запись не найдена" to R.string.srv_post_not_found,
        "Заявка не найдена" to R.string.srv_request_not_found,
        "Заявка уже отправлена" to R.string.srv_request_already_sent,
        "Звонок не найден" to R.string.srv_call_not_found,
        "Имя должно быть не длиннее 50 символов" to R.string.srv_name_too_long,
        "Имя должно быть от 1 до 50 символов" to R.string.srv_name_length,
        "История не найдена" to R.string.srv_story_not_found,
        "Канал не найден" to R.string.srv_channel_not_found,
        "Картинка слишком тяжёлая для стикера" to R.string.srv_sticker_image_too_big,
        "Код не найден" to R.string.srv_code_not_found,
        "Код не подошёл" to R.string.srv_code_wrong,
        "Код устарел — обновите его на том устройстве" to R.string.srv_code_expired_refresh,
        "Максимум 1000 подписчиков за раз" to R.string.srv_max_subscribers,
        "Максимум 256 участников в группе" to R.string.srv_max_members,
        "На свою историю реакцию не ставят" to R.string.srv_no_reaction_own_story,
        "Набор не найден" to R.string.srv_pack_not_found,
        "Название группы должно быть от 1 до 100 символов" to R.string.srv_group_name_length_100,
        "Название группы — от 1 до 64 символов" to R.string.srv_group_name_length_64,
        "Название и участники обязательны" to R.string.srv_name_and_members_required,
        "Название канала обязательно" to R.string.srv_channel_name_required,
        "Название не длиннее 100 символов" to R.string.srv_title_max_100,
        "Не включена" to R.string.srv_not_enabled,
        "Не найдено" to R.string.srv_not_found,
        "Не наш адрес" to R.string.srv_not_our_url,
        "Не тот код" to R.string.srv_wrong_code,
        "Не удалось вернуть набор" to R.string.srv_restore_pack_failed,
        "Не удалось войти в группу" to R.string.srv_join_group_failed,
        "Не удалось выгрузить данные" to R.string.srv_export_failed,
        "Не удалось выгрузить переписку" to R.string.srv_export_chat_failed,
        "Не удалось выдать ключи" to R.string.srv_issue_keys_failed,
        "Не удалось добавить" to R.string.srv_add_failed,
        "Не удалось добавить набор" to R.string.srv_add_pack_failed,
        "Не удалось добавить стикер" to R.string.srv_add_sticker_failed,
        "Не удалось закрыть сеанс" to R.string.srv_close_session_failed,
        "Не удалось закрыть сеансы" to R.string.srv_close_sessions_failed,
        "Не удалось запомнить" to R.string.srv_remember_failed,
        "Не удалось изменить" to R.string.srv_change_failed,
        "Не удалось изменить подпись" to R.string.srv_change_nickname_failed,
        "Не удалось изменить правило" to R.string.srv_change_rule_failed,
        "Не удалось изменить роль" to R.string.srv_change_role_failed,
        "Не удалось нарисовать" to R.string.srv_draw_failed,
        "Не удалось открыть витрину" to R.string.srv_open_store_failed,
        "Не удалось открыть набор" to R.string.srv_open_pack_failed,
        "Не удалось открыть ссылку" to R.string.srv_open_link_failed,
        "Не удалось отозвать ссылку" to R.string.srv_revoke_link_failed,
        "Не удалось очистить историю" to R.string.srv_clear_history_failed,
        "Не удалось подтвердить вход" to R.string.srv_approve_login_failed,
        "Не удалось поискать" to R.string.srv_search_failed,
        "Не удалось получить" to R.string.srv_fetch_failed,
        "Не удалось получить гифки" to R.string.srv_fetch_gifs_failed,
        "Не удалось получить избранное" to R.string.srv_fetch_favorites_failed,
        "Не удалось получить карточки" to R.string.srv_fetch_cards_failed,
        "Не удалось получить комментарии" to R.string.srv_fetch_comments_failed,
        "Не удалось получить наборы" to R.string.srv_fetch_packs_failed,
        "Не удалось получить недавние" to R.string.srv_fetch_recents_failed,
        "Не удалось получить папки" to R.string.srv_fetch_folders_failed,
        "Не удалось получить популярные" to R.string.srv_fetch_popular_failed,
        "Не удалось получить список устройств" to R.string.srv_fetch_devices_failed,
        "Не удалось получить ссылки" to R.string.srv_fetch_links_failed,
        "Не удалось получить черновики" to R.string.srv_fetch_drafts_failed,
        "Не удалось поменять тему чата" to R.string.srv_chat_theme_failed,
        "Не удалось поставить видео" to R.string.srv_set_video_failed,
        "Не удалось поставить обои" to R.string.srv_set_wallpaper_failed,
        "Не удалось проверить" to R.string.srv_check_failed,
        "Не удалось прочитать настройки" to R.string.srv_read_settings_failed,
        "Не удалось прочитать настройки конфиденциальности" to R.string.srv_read_privacy_failed,
        "Не удалось сбросить" to R.string.srv_reset_failed,
        "Не удалось сбросить настройки" to R.string.srv_reset_settings_failed,
        "Не удалось собрать статистику" to R.string.srv_stats_failed,
        "Не удалось создать набор" to R.string.srv_create_pack_failed,
        "Не удалось создать ссылку" to R.string.srv_create_link_failed,
        "Не удалось сохранить" to R.string.srv_save_failed,
        "Не удалось сохранить ключи" to R.string.srv_save_keys_failed,
        "Не удалось сохранить настройки" to R.string.srv_save_settings_failed,
        "Не удалось сохранить папки" to R.string.srv_save_folders_failed,
        "Не удалось сохранить фото" to R.string.srv_save_photo_failed,
        "Не удалось сохранить черновик" to R.string.srv_save_draft_failed,
        "Не удалось убрать" to R.string.srv_remove_failed,
        "Не удалось убрать видео" to R.string.srv_remove_video_failed,
        "Не удалось убрать звонок" to R.string.srv_remove_call_failed,
        "Не удалось убрать набор" to R.string.srv_remove_pack_failed,
        "Не удалось убрать набор в архив" to R.string.srv_archive_pack_failed,
        "Не удалось убрать обои" to R.string.srv_remove_wallpaper_failed,
        "Не удалось убрать стикер" to R.string.srv_remove_sticker_failed,
        "Не удалось убрать фото" to R.string.srv_remove_photo_failed,
        "Не удалось удалить набор" to R.string.srv_delete_pack_failed,
        "Не удалось удалить учётную запись" to R.string.srv_delete_account_failed,
        "Не удалось удалить черновики" to R.string.srv_delete_drafts_failed,
        "Не удалось узнать" to R.string.srv_read_check_failed,
        "Неверная реакция" to R.string.srv_bad_reaction,
        "Неверный username или пароль" to R.string.srv_bad_credentials,
        "Неверный код" to R.string.srv_bad_code,
        "Неверный пароль" to R.string.srv_bad_password,
        "Недействительный токен" to R.string.srv_bad_token,
        "Недопустимый URL медиафайла" to R.string.srv_bad_media_url,
        "Недопустимый адрес" to R.string.srv_bad_url,
        "Неизвестная настройка видимости" to R.string.srv_unknown_visibility,
        "Неизвестная роль" to R.string.srv_unknown_role,
        "Неизвестная тема" to R.string.srv_unknown_theme,
        "Неизвестное правило" to R.string.srv_unknown_rule,
        "Некорректная жалоба" to R.string.srv_bad_report,
        "Некорректная ссылка" to R.string.srv_bad_link,
        "Некорректное устройство" to R.string.srv_bad_device,
        "Некорректные ключи" to R.string.srv_bad_keys,
        "Некорректные одноразовые ключи" to R.string.srv_bad_onetime_keys,
        "Некорректный номер" to R.string.srv_bad_phone,
        "Некорректный токен устройства" to R.string.srv_bad_device_token,
        "Некорректный формат даты рождения (YYYY-MM-DD)" to R.string.srv_bad_birthday,
        "Нельзя добавить себя в друзья" to R.string.srv_cannot_friend_self,
        "Нельзя удалить себя из группы" to R.string.srv_cannot_remove_self,
        "Необходимо указать пользователей" to R.string.srv_users_required,
        "Неподходящая картинка" to R.string.srv_bad_image,
        "Нет доступа" to R.string.srv_no_access,
        "Нет доступа к этому чату" to R.string.srv_no_access_chat,
        "Нет картинки" to R.string.srv_no_image,
        "Нет общего чата для звонка" to R.string.srv_no_shared_chat_for_call,
        "Нет прав" to R.string.srv_no_rights,
        "Нет прав для редактирования" to R.string.srv_no_rights_edit,
        "Нет прав для удаления" to R.string.srv_no_rights_delete,
        "Нет файла истории" to R.string.srv_no_story_file,
        "Нечего менять" to R.string.srv_nothing_to_change,
        "Ник — от 3 до 20 знаков: латинские буквы, цифры и подчёркивание" to R.string.srv_nickname_rules,
        "Новый пароль совпадает с текущим" to R.string.srv_new_password_same,
        "Нужен код" to R.string.srv_code_required,
        "Нужен код приглашения" to R.string.srv_invite_code_required,
        "Нужен текущий и новый пароль" to R.string.srv_passwords_required,
        "Нужны и видео, и кадр из него" to R.string.srv_video_and_frame_required,
        "Опишите, что нарисовать" to R.string.srv_describe_drawing,
        "От имени группы пишут только начальники" to R.string.srv_anonymous_admins_only,
        "Ошибка архивации чата" to R.string.srv_archive_chat_failed,
        "Ошибка добавления участников" to R.string.srv_add_members_failed,
        "Ошибка загрузки" to R.string.srv_upload_error,
        "Ошибка загрузки аватара" to R.string.srv_avatar_upload_error,
        "Ошибка закрепления чата" to R.string.srv_pin_chat_failed,
        "Ошибка настройки уведомлений" to R.string.srv_mute_error,
        "Ошибка отклонения заявки" to R.string.srv_decline_request_failed,
        "Ошибка отправки заявки" to R.string.srv_send_request_failed,
        "Ошибка очистки чата" to R.string.srv_clear_chat_failed,
        "Ошибка получения друзей" to R.string.srv_friends_error,
        "Ошибка получения заявок" to R.string.srv_requests_error,
        "Ошибка получения историй" to R.string.srv_stories_error,
        "Ошибка получения просмотров" to R.string.srv_fetch_views_failed,
        "Ошибка получения статуса" to R.string.srv_fetch_status_failed,
        "Ошибка принятия заявки" to R.string.srv_accept_request_failed,
        "Ошибка просмотра истории" to R.string.srv_view_story_failed,
        "Ошибка регистрации устройства" to R.string.srv_device_register_error,
        "Ошибка сервера" to R.string.srv_server_error,
        "Ошибка создания истории" to R.string.srv_create_story_failed,
        "Ошибка сохранения настроек" to R.string.srv_save_settings_error,
        "Ошибка удаления аватара" to R.string.srv_remove_avatar_failed,
        "Ошибка удаления друга" to R.string.srv_remove_friend_failed,
        "Ошибка удаления истории" to R.string.srv_delete_story_failed,
        "Ошибка удаления устройства" to R.string.srv_delete_device_failed,
        "Ошибка удаления участника" to R.string.srv_remove_member_failed,
        "Ошибка удаления чата" to R.string.srv_delete_chat_failed,
        "Пароль должен быть не менее 8 символов" to R.string.srv_password_min_length,
        "Пароль должен содержать буквы и цифры" to R.string.srv_password_needs_letters_digits,
        "Подпись слишком длинная" to R.string.srv_caption_too_long,
        "Пользователь не найден" to R.string.srv_user_not_found,
        "Пропуск истёк — войдите заново" to R.string.srv_ticket_expired,
        "Рисование стикеров пока не подключено" to R.string.srv_sticker_drawing_off,
        "Свой набор пополняет только его хозяин" to R.string.srv_pack_owner_only,
        "Своё имя меняется в своём профиле" to R.string.srv_own_name_in_profile,
        "Сеанс завершён, войдите заново" to R.string.srv_session_closed,
        "Сеанс не найден" to R.string.srv_session_not_found,
        "Себя заблокировать нельзя" to R.string.srv_cannot_block_self,
        "Сессия завершена, войдите заново" to R.string.srv_session_ended,
        "Слишком большие настройки" to R.string.srv_settings_too_big,
        "Слишком длинная подпись" to R.string.srv_contact_note_too_long,
        "Слишком много аккаунтов с этого адреса" to R.string.srv_too_many_accounts,
        "Слишком много запросов, попробуйте позже" to R.string.srv_too_many_requests,
        "Слишком много запросов, попробуйте чуть позже" to R.string.srv_too_many_requests_soon,
        "Слишком много папок" to R.string.srv_too_many_folders,
        "Слишком много попыток, попробуйте позже" to R.string.srv_too_many_attempts,
        "Слишком много попыток. Подождите 15 минут." to R.string.srv_too_many_attempts_15,
        "Слишком много регистраций с этого IP. Попробуйте позже." to R.string.srv_too_many_registrations,
        "Слишком много своих наборов" to R.string.srv_too_many_own_packs,
        "Слишком много сообщений за раз (макс. 200)" to R.string.srv_too_many_messages_at_once,
        "Слишком много ссылок — отзовите ненужные" to R.string.srv_too_many_links,
        "Служба рисования вернула пустоту" to R.string.srv_drawing_empty,
        "Служба рисования не ответила" to R.string.srv_drawing_no_answer,
        "Сначала настройте" to R.string.srv_setup_first,
        "Содержимое обязательно и не должно превышать 10000 символов" to R.string.srv_content_required,
        "Сообщение не найдено" to R.string.srv_message_not_found,
        "Сообщение слишком длинное" to R.string.srv_message_too_long,
        "Срок действия кода истёк" to R.string.srv_code_expired,
        "Срок должен быть от 5 секунд до 31 дня" to R.string.srv_autodelete_range,
        "Срок — 30, 90, 180 или 365 дней" to R.string.srv_away_days_range,
        "Срок — от 15 минут до суток" to R.string.srv_qr_seconds_range,
        "Срок — целое число секунд, не больше года" to R.string.srv_mute_seconds_range,
        "Ссылка не действует" to R.string.srv_link_inactive,
        "Ссылка не найдена" to R.string.srv_link_not_found,
        "Стикер не найден" to R.string.srv_sticker_not_found,
        "Так гифку не сохранить" to R.string.srv_gif_save_failed,
        "Такого варианта у этого пункта нет" to R.string.srv_no_such_option,
        "Такого участника в группе нет" to R.string.srv_member_not_in_group,
        "Текущий пароль неверный" to R.string.srv_current_password_wrong,
        "Только автор может просматривать аудиторию" to R.string.srv_audience_author_only,
        "Только администратор может добавлять участников" to R.string.srv_admin_only_add,
        "Только администратор может менять аватар группы" to R.string.srv_admin_only_avatar,
        "Только администратор может редактировать группу" to R.string.srv_admin_only_edit,
        "Только администратор может удалять участников" to R.string.srv_admin_only_remove,
        "Требуется авторизация" to R.string.srv_auth_required,
        "У вас уже 5 неиспользованных кодов" to R.string.srv_five_unused_codes,
        "У набора должно быть название" to R.string.srv_pack_needs_title,
        "У этого человека пока нет ключей" to R.string.srv_no_keys_yet,
        "Уже в друзьях" to R.string.srv_already_friends,
        "Уже включена" to R.string.srv_already_enabled,
        "Укажите номер с кодом страны — например, +380…" to R.string.srv_phone_with_code,
        "Укажите причину" to R.string.srv_reason_required,
        "Учётная запись не найдена" to R.string.srv_account_not_found,
        "Файл не загружен" to R.string.srv_file_not_uploaded,
        "Цвет имени — номер от 0 до 9" to R.string.srv_name_color_range,
        "Чат не найден" to R.string.srv_chat_not_found,
        "Чат не является группой" to R.string.srv_chat_not_group,
        "Человек не найден" to R.string.srv_person_not_found,
        "Этим кодом уже воспользовались" to R.string.srv_code_already_used,
        "Это ваш нынешний ник" to R.string.srv_username_is_current,
        "Это не ваша переписка" to R.string.srv_not_your_chat,
        "Этот username уже занят" to R.string.srv_username_taken,
        "Этот ник уже занят" to R.string.srv_nickname_taken,
        "Этот номер уже привязан к другому аккаунту" to R.string.srv_phone_taken,
    )

    /**
     * Number of distinct phrase keys in the table, not the number of pairs written above; a key
     * written twice would count once.
     */
    val size: Int get() = table.size

    /**
     * Фраза как есть — по-русски; если таблица знает эту фразу, отдаём её на языке приложения.
     * Неизвестную — возвращаем как пришла.
     */
    fun translate(context: Context, text: String): String =
        table[text.trim()]?.let { runCatching { context.getString(it) }.getOrDefault(text) } ?: text

    /** Без Context — через текущий appContext(). Для мест, где контекст не под рукой. */
    fun translate(text: String): String {
        // `appContext()` may return null; in that case the phrase is returned unchanged, matching
        // what happens to an unknown phrase, so this overload always returns a non-null string.
        // The `translate(context, text)` overload looks up `text.trim()` in the table; if the
        // phrase is unknown, or if `getString` fails, it returns the original `text` as passed in,
        // untrimmed. For example, `" Нет прав\n"` finds the `srv_no_rights` entry and comes back
        // in the app language, while `"Нет прав!"` finds nothing and comes back exactly as given.
        val ctx = AppLocale.appContext() ?: return text
        // Delegates to the context overload, so trimming, lookup and the fallback to raw text all
        // happen there. The `codeRes` method matches `code` exactly, with no trimming. A `null`
        // code and any code not listed both reach `else` and give `null`, and several codes share
        // the same resource as a phrase in the table, for example `pack_moderated` and the
        // moderated-pack phrase.
        return translate(ctx, text)
    }

    /**
     * Код ошибки сервера → строка ресурсов. Неизвестный код → null.
     */
    fun codeRes(code: String?): Int? = when (code) {
        "posts4_disabled" -> R.string.srv_posts4_disabled
        "p4_disabled" -> R.string.p4_err_p4_disabled
        "cursor_invalid" -> R.string.p4_err_cursor_invalid
        "reactions_limit_invalid" -> R.string.srv_reactions_limit_invalid
        "reactions_list_invalid" -> R.string.srv_reactions_list_invalid
        "reactions_list_empty" -> R.string.srv_reactions_list_empty
        "reaction_disabled" -> R.string.srv_reaction_disabled
        "reaction_not_allowed" -> R.string.srv_reaction_not_allowed
        "reaction_invalid" -> R.string.srv_reaction_invalid
        "reaction_kinds_limit" -> R.string.srv_reaction_kinds_limit
        "text_reserved" -> R.string.p4_err_text_reserved
        "text_empty" -> R.string.p4_err_text_empty
        "about_too_long" -> R.string.p4_err_about_too_long
        "privacy_url_invalid" -> R.string.p4_err_privacy_url_invalid
        "rights_invalid" -> R.string.p4_err_rights_invalid
        "key_leak" -> R.string.p4_err_key_leak
        "pack_moderated" -> R.string.srv_pack_moderated
        "pack_order_mismatch" -> R.string.srv_pack_order_mismatch
        "pack_not_found" -> R.string.srv_pack_not_found
        "pack_cover_invalid" -> R.string.srv_pack_cover_invalid
        "pack_title_empty" -> R.string.srv_pack_needs_title
        "pack_empty" -> R.string.srv_pack_empty
        "stickers_edit_disabled" -> R.string.srv_stickers_edit_disabled
        else -> null
    }

    /**
     * Returns the translated string for a known code, or `null` in two cases: when `codeRes` does
     * not know the code, and when `getString` throws for the resolved id. Unlike `translate`, it
     * never falls back to the raw input, so the caller decides what to show for a `null` result.
     * For example, `"pack_empty"` resolves to the `srv_pack_empty` text, while `"pack_missing"` or
     * `null` yields `null`.
     */
    fun byCode(context: Context, code: String?): String? = codeRes(code)?.let {
        runCatching { context.getString(it) }.getOrNull()
    }

    /**
     * True when the trimmed text is a table key, using the same matching as `translate`, so
     * surrounding whitespace does not matter but any other difference does. It needs no `Context`
     * and reads no resources. A `true` result therefore does not show that the resource string
     * itself can be loaded.
     */
    fun knows(text: String): Boolean = text.trim() in table
}
