// Holds the VPN status and shows it; a connecting tunnel is asked again until it settles.
const showStatus = status => { const state = status.connectionState; document.body.dataset.state = state; text('status', state === 'error' ? 'Error: ' + status.error_code : state[0].toUpperCase() + state.slice(1)); if (state === 'connecting') setTimeout(refreshStatus, 1000); };
const refreshStatus = () => act('vpn_status').then(status => status && showStatus(status));
