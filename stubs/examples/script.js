// the next three noon times and the url-encoded order
var next = parseCron('0 0 12 * * ?', 3);
var order = MapToURLEncodeString({no: 'SO-1', qty: 2});
return {user: GetContext().userName, times: next.length, order: order};
