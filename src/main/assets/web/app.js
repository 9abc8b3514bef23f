// Wires the buttons and starts.
$('connect').onclick = connect; $('disconnect').onclick = disconnect; $('close').onclick = () => act('close_app'); $('store').onclick = () => act('install_update');
for (const button of document.querySelectorAll('[data-page]')) button.onclick = () => act('open_service_page', button.dataset.page);
bridge.then(async () => {
  const capabilities = await act('get_capabilities'); if (capabilities) text('platform', capabilities.platform);
  const update = await act('check_updates'); if (update) { text('version', update.version); $('store').hidden = !update.store; }
  $('apps').replaceChildren(...(await act('running_applications') || []).map(app => Object.assign(document.createElement('li'), {textContent: app.name, title: app.path})));
  await refreshStatus(); signIn().catch(showError);
});
