// Sign-in against the service origin, connect and disconnect.
let csrf = null;
async function signIn() {
  const response = await fetch('/api/client/session', {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify({installation_id: await act('installation_id')})});
  const body = await response.json(); if (!response.ok) throw new Error(body.error);
  csrf = body.csrf; text('session', 'Signed in');
}
async function connect() { showError(); try { if (!csrf) await signIn(); } catch (error) { return showError(error); } await act('connect_vpn', null, null, {csrf}); await refreshStatus(); }
async function disconnect() { showError(); await act('disconnect_vpn'); await refreshStatus(); }
